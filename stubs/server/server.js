// Stand-in for the app's three servers, for tests and StartApp only (not the real services):
// the realtime-database REST API and the portal (routes under /dtuser/ and socket.io) on
// http://localhost:8090, and the provider files and images on https://provider.example (port 443).
// Usage: node server.js DATA_FILE, where DATA_FILE is a copy of seed.json; writes go to that copy.
const fs = require('fs');
const path = require('path');
const http = require('http');
const https = require('https');
const crypto = require('crypto');
const { Server } = require('socket.io');

const PROJECT = 'dtuser';
const HOST = '127.0.0.1';
const dataFile = process.argv[2];
if (!dataFile) {
  console.error('usage: node server.js DATA_FILE');
  process.exit(2);
}
const data = JSON.parse(fs.readFileSync(dataFile, 'utf8'));
const save = () => fs.writeFileSync(dataFile, JSON.stringify(data, null, 2));
const MONTHS = ['Jan', 'Feb', 'Mar', 'Apr', 'May', 'Jun', 'Jul', 'Aug', 'Sep', 'Oct', 'Nov', 'Dec'];

// The app's own time format, "d MMM yyyy h-mm-s a"
function formatTime(ts) {
  const d = new Date(ts);
  const h = d.getHours() % 12 || 12;
  const mm = String(d.getMinutes()).padStart(2, '0');
  return `${d.getDate()} ${MONTHS[d.getMonth()]} ${d.getFullYear()} ${h}-${mm}-${d.getSeconds()} ${d.getHours() < 12 ? 'AM' : 'PM'}`;
}

function send(res, status, body, type) {
  const text = type === 'json' ? JSON.stringify(body === undefined ? null : body) : body;
  res.writeHead(status, { 'Content-Type': type === 'json' ? 'application/json' : (type || 'text/plain; charset=utf-8') });
  res.end(text);
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    let text = '';
    req.setEncoding('utf8');
    req.on('data', (c) => { text += c; });
    req.on('end', () => {
      try { resolve(text ? JSON.parse(text) : null); } catch (e) { reject(e); }
    });
  });
}

// Realtime-database REST: GET/PATCH/PUT on <path>.json
function database(req, res, url, body) {
  const keys = decodeURIComponent(url.pathname.slice(1, -'.json'.length)).split('/').filter((k) => k);
  let node = data.database;
  for (const k of keys) node = node !== null && typeof node === 'object' && k in node ? node[k] : null;
  if (req.method === 'GET') {
    const orderBy = url.searchParams.get('orderBy');
    const equalTo = url.searchParams.get('equalTo');
    if (orderBy === null || equalTo === null || node === null || typeof node !== 'object') return send(res, 200, node, 'json');
    const child = JSON.parse(orderBy);
    const value = JSON.parse(equalTo);
    const found = {};
    for (const [k, v] of Object.entries(node)) if (v && v[child] === value) found[k] = v;
    return send(res, 200, found, 'json');
  }
  if (req.method !== 'PATCH' && req.method !== 'PUT') return send(res, 405, 'Method not allowed');
  if (keys.length === 0) return send(res, 400, 'Refusing to write the root');
  let parent = data.database;
  for (const k of keys.slice(0, -1)) {
    if (parent[k] === null || typeof parent[k] !== 'object') parent[k] = {};
    parent = parent[k];
  }
  const last = keys[keys.length - 1];
  if (req.method === 'PUT') parent[last] = body;
  else parent[last] = Object.assign(node !== null && typeof node === 'object' ? node : {}, body);
  save();
  if (keys[0] === 'config') io.emit(`reload-${PROJECT}-configs`);
  return send(res, 200, body, 'json');
}

function statementRow(requestType, from, to, dialedCode, extra) {
  const timestamp = Date.now();
  const row = { _id: crypto.randomUUID(), serverTrx: true, timestamp, time: formatTime(timestamp), dialedCode, requestType, requestFrom: from, requestersArray: [from, to] };
  data.transactions.push(Object.assign(row, extra));
}

// The portal: routes under /<project_id>/
function portal(req, res, url, body) {
  const route = url.pathname.slice(PROJECT.length + 2).split('/');
  const users = data.database.usersList;
  const route0 = `${req.method} ${route[0]}`;
  if (route0 === 'POST balanceTransfer') {
    const sender = users[req.headers.userid];
    const recipient = users[body && body.number];
    const amount = Number(body && body.amount);
    if (!sender) return send(res, 404, 'Sender not found');
    if (!recipient) return send(res, 404, `No user found with number ${body && body.number}`);
    if (!(amount > 0)) return send(res, 400, 'Invalid amount');
    if (Number(sender.balance) < amount) return send(res, 400, 'Insufficient balance');
    const oldSender = Number(sender.balance);
    const oldRecipient = Number(recipient.balance);
    sender.balance = oldSender - amount;
    recipient.balance = oldRecipient + amount;
    statementRow('FT', sender.number, recipient.number, `Balance transfer of ${amount} Tk from ${sender.number} to ${recipient.number}`,
      { oldBal_sender: String(oldSender), lastBal_sender: String(sender.balance), oldBal: String(oldRecipient), lastBal: String(recipient.balance) });
    save();
    return send(res, 200, `Transferred ${amount} Tk to ${recipient.number}`);
  }
  if (route0 === 'POST userRegistration') {
    const parent = users[req.headers.userid];
    const number = body && body.number;
    if (!parent) return send(res, 404, 'Parent user not found');
    if (!number) return send(res, 400, 'Number is required');
    if (users[number]) return send(res, 409, `Number ${number} is already registered`);
    users[number] = { number, name: body.name || '', portalPass: body.portalPass || '1234', level: String(body.level), balance: 0,
      status: 'enabled', reseller: parent.number, stockBal: '', class: '', deviceKey: '' };
    statementRow('REG', parent.number, number, `Registration of ${number} (${body.name || ''}) at level ${body.level}`, {});
    save();
    return send(res, 200, `User ${number} registered successfully`);
  }
  if (route0 === 'GET offers') {
    const type = url.searchParams.get('offerType');
    return send(res, 200, data.offers.filter((o) => !type || o.offerType === type), 'json');
  }
  if (route0 === 'POST messageManager') {
    if (!body || !body._id || !body.target || !body.type) return send(res, 400, 'Incomplete message');
    if (body.type === 'USER' && users[body.target] && users[body.target].status !== 'enabled') return send(res, 403, 'Account disabled');
    data.messages.push(body);
    if (body.type === 'USER') {
      const timestamp = Number(body.timestamp) || Date.now();
      data.transactions.push({ _id: body._id, timestamp, time: formatTime(timestamp), dialedCode: body.body, dialedCommand: body.body,
        requestType: String(body.body).split('*')[0].replace(/^drv/, '').toUpperCase(), requestFrom: body.target, txStatus: 'Pending', receivedSms: '' });
    }
    save();
    if (body.type === 'SERVER') io.emit(`message-${PROJECT}-SERVER-${body.target}`, body);
    return send(res, 200, body, 'json');
  }
  if (route0 === 'GET messageManager' && route[1]) {
    const target = url.searchParams.get('target');
    return send(res, 200, data.messages.filter((m) => m.type === route[1] && m.target === target), 'json');
  }
  if (route0 === 'DELETE messageManager' && route[1]) {
    const before = data.messages.length;
    data.messages = data.messages.filter((m) => m._id !== route[1]);
    save();
    return send(res, before === data.messages.length ? 404 : 200, before === data.messages.length ? 'No such message' : 'Deleted');
  }
  if (route0 === 'GET transactions') {
    const number = url.searchParams.get('number');
    const statement = url.searchParams.get('statement') === 'true';
    const rows = data.transactions.filter((t) => (statement
      ? t.serverTrx === true && (t.requestFrom === number || (t.requestersArray || []).includes(number))
      : t.serverTrx !== true && t.requestFrom === number));
    return send(res, 200, rows.sort((a, b) => b.timestamp - a.timestamp), 'json');
  }
  return send(res, 404, 'Not found');
}

async function handle(req, res) {
  const url = new URL(req.url, 'http://localhost');
  let body;
  try { body = await readBody(req); } catch (e) { return send(res, 400, 'Body is not JSON'); }
  if (url.pathname.startsWith(`/${PROJECT}/`)) return portal(req, res, url, body);
  if (url.pathname.endsWith('.json')) return database(req, res, url, body);
  return send(res, 404, 'Not found');
}

// The provider: /raw/<file> from the data's "provider" entries, /img/<name>.png from img/
function provider(req, res) {
  const p = decodeURIComponent(new URL(req.url, 'https://provider.example').pathname).slice(1);
  if (p in data.provider) {
    const v = data.provider[p];
    return typeof v === 'string' ? send(res, 200, v, 'text/html; charset=utf-8') : send(res, 200, v, 'json');
  }
  const file = path.join(__dirname, 'img', path.basename(p));
  if (p.startsWith('img/') && p.endsWith('.png') && fs.existsSync(file)) return send(res, 200, fs.readFileSync(file), 'image/png');
  return send(res, 404, 'Not found');
}

const server = http.createServer((req, res) => {
  handle(req, res).catch((e) => { console.error(e); send(res, 500, String(e.message)); });
});
const io = new Server(server);
const secure = https.createServer({
  key: fs.readFileSync(path.join(__dirname, 'provider.example.key')),
  cert: fs.readFileSync(path.join(__dirname, 'provider.example.crt')),
}, provider);

let listening = 0;
const ready = () => { if (++listening === 2) console.log('stub ready'); };
server.listen(8090, HOST, ready);
secure.listen(443, HOST, ready);
process.on('SIGTERM', () => process.exit(0));
process.on('SIGINT', () => process.exit(0));
