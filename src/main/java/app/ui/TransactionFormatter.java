/*
 * Turns a transaction's request code and message into short HTML snippets, an icon and an amount
 * for display. formatMessage and parseAmount choose a branch the same way. Codes with no '>', with
 * an 'r' in either case, or with a lower-case 'p' are read from the message with a dial-string
 * pattern. Other codes are tried against five patterns in a fixed order, and the first match wins.
 * formatMessage colours the extracted fields while parseAmount returns the matching amount group,
 * so the patterns in both methods must change together. getOperatorIcon and describeOperator map
 * an operator name through OperatorType, and formatNumber prints numbers with at most four
 * decimals.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sam.technology.easy.R;

import androidx.core.content.ContextCompat;

class TransactionFormatter {

    // '>'-separated codes are matched against the known request layouts; anything else is read from the message text.
    public static String formatMessage(Context context, String message, String code, boolean statement) {
        // Statement rows already carry display text, so the message is returned unchanged and no
        // pattern runs.
        if (statement) {
            return message;
        }
        // The 'r' test ignores case but the 'p' test does not, so "P1>01712345678>50" takes the
        // else branch while "p1>01712345678>50" is read from the message.
        if (!code.toLowerCase().contains(">") || code.toLowerCase().contains("r") || code.contains("p")) {
            StringBuilder stringBuilder = new StringBuilder();
            // The red prefix reaches the output only when the dial-string pattern below matches; a
            // failed match returns the bare message and drops the builder.
            if (code.toLowerCase().contains("r")) {
                stringBuilder.append("<font color='red'>Powerload</font> | ");
            }
            // Group 3 is the 10 to 12 digit number and group 4 the 1 to 7 digit amount, and the
            // optional two-digit group between them is skipped. find() lets the dial string sit
            // anywhere in the message, so "sent *123*45*01712345678*250 ok" shows 01712345678 and
            // 250.
            Pattern pattern = Pattern.compile("(\\*\\d{3}\\*)(\\d{2}\\*)?(\\d{10,12})\\*(\\d{1,7})");
            Matcher matcher = pattern.matcher(message);
            if (matcher.find()) {
                // Masking with 0xffffff drops the alpha byte of the resource colour so the font
                // tag gets six hex digits; 0xFFFF4081 becomes "#ff4081".
                return stringBuilder.append("<font color ='")
                        .append(String.format("#%06x", 0xffffff & ContextCompat.getColor(context, R.color.colorAccent)))
                        .append("'>")
                        .append(matcher.group(3))
                        .append("</font>")
                        .append(" | ")
                        .append("<font color ='")
                        .append(String.format("#%06x", 0xffffff & ContextCompat.getColor(context, R.color.colorAccent)))
                        .append("'>")
                        .append(matcher.group(4))
                        .append("</font>")
                        .toString();
            }
            return message;
        } else {
            // simple needs exactly one leading digit step followed straight by a 10 to 12 digit
            // number, so "1>01712345678>50" matches with number 01712345678 and amount 50. Because
            // simple is tried first, a code it matches never reaches the other patterns.
            Pattern simple = Pattern.compile("^(\\d>)(\\d{10,12})>(\\d{1,7})");
            Pattern multiple = Pattern.compile("^((\\d>)+)(\\d{2,25})(>)(\\d{2,12})(>)(\\d{1,10})(>)(\\d{4,5}|%[A-z]+Pin%)");
            // type is not anchored and needs a lower-case b or n before exactly three digit steps;
            // "b1>2>3>01712345678>500>1234" gives prefix b, number 01712345678 and amount 500.
            Pattern type = Pattern.compile("([bn])(\\d>\\d>\\d>)(\\d{10,12})>(\\d+)>(\\d{4,5}|%[A-z]+Pin%)");
            // rk is anchored at both ends and wants a 'v' before the amount;
            // "1>2>0123456789>5>0125>v500>1234" gives meter 0123456789, group 6 as 5, group 8 as
            // 0125 and group 10 as v500.
            Pattern rk = Pattern.compile("^(((\\d|\\d{11,12})>)+)(\\d{2,25})(>)(\\d{1,2})(>)(\\d{4})(>)((v)\\d{1,8})(>)(\\d{4,5}|%[A-z]+Pin%)$");
            // billPaymentPattern has one number field fewer than multiple and is tried last;
            // "1>2>123456789>500>1234" fails the other four and yields 123456789 with amount 500.
            Pattern billPaymentPattern = Pattern.compile("^((\\d>)+)(\\d{2,25})(>)(\\d{2,12})(>)(\\d{4,5}|%[A-z]+Pin%)");
            Matcher m1 = simple.matcher(code);
            Matcher m2 = multiple.matcher(code);
            Matcher m3 = type.matcher(code);
            Matcher m4 = rk.matcher(code);
            Matcher m5 = billPaymentPattern.matcher(code);
            // This check returns on its own, so the else-if chain below runs only after simple
            // fails.
            if (m1.find()) {
                return new StringBuilder().append("<font color='")
                        .append(String.format("#%06x", 0xffffff & ContextCompat.getColor(context, R.color.colorAccent)))
                        .append("'>")
                        .append(m1.group(2))
                        .append("</font>")
                        .append(" |")
                        .append("<font color='")
                        .append(String.format("#%06x", 0xffffff & ContextCompat.getColor(context, R.color.colorAccent)))
                        .append("'> ")
                        .append(m1.group(3))
                        .append("</font>")
                        .toString();
            }
            if (m2.find()) {
                return new StringBuilder().append("<font color='")
                        .append(String.format("#%06x", 0xffffff & ContextCompat.getColor(context, R.color.colorAccent)))
                        .append("'>")
                        .append(m2.group(3))
                        .append(" </font>")
                        .append("|")
                        .append("<font color='")
                        .append(String.format("#%06x", 0xffffff & ContextCompat.getColor(context, R.color.colorAccent)))
                        .append("'> N/D: ")
                        .append(m2.group(5))
                        .append(" </font>")
                        .append("|")
                        .append("<font color='")
                        .append(String.format("#%06x", 0xffffff & ContextCompat.getColor(context, R.color.colorAccent)))
                        .append("'> Amnt:")
                        .append(m2.group(7))
                        .append("</font>")
                        .toString();
            } else if (m3.find()) {
                StringBuilder stringBuilder = new StringBuilder();
                // Group 1 is either b or n, so anything other than "b" takes the NG branch.
                if (Objects.requireNonNull(m3.group(1)).equals("b")) {
                    return stringBuilder.append("<font color='")
                            .append(String.format("#%06x", 0xffffff & ContextCompat.getColor(context, R.color.colorAccent)))
                            .append("'>")
                            .append("BK - ")
                            .append(m3.group(3))
                            .append("</font>")
                            .append(" |")
                            .append("<font color='")
                            .append(String.format("#%06x", 0xffffff & ContextCompat.getColor(context, R.color.colorAccent)))
                            .append("'> ")
                            .append(m3.group(4))
                            .append("</font>")
                            .toString();
                } else {
                    return stringBuilder.append("<font color='")
                            .append(String.format("#%06x", 0xffffff & ContextCompat.getColor(context, R.color.colorAccent)))
                            .append("'>")
                            .append("NG - ")
                            .append(m3.group(3))
                            .append("</font>")
                            .append(" |")
                            .append("<font color='")
                            .append(String.format("#%06x", 0xffffff & ContextCompat.getColor(context, R.color.colorAccent)))
                            .append("'> ")
                            .append(m3.group(4))
                            .append("</font>")
                            .toString();
                }
            } else if (m4.find()) {
                // Groups 6 and 8 are appended with no separator, so the rk example gives "5" and
                // "0125" as "50125" after MMYY; the amount loses its 'v' and is followed by TK.
                return new StringBuilder().append("RK | Meter ")
                        .append("<font color='")
                        .append(String.format("#%06x", 0xffffff & ContextCompat.getColor(context, R.color.colorAccent)))
                        .append("'>")
                        .append(m4.group(4))
                        .append(" </font>")
                        .append("| MMYY")
                        .append("<font color='")
                        .append(String.format("#%06x", 0xffffff & ContextCompat.getColor(context, R.color.colorAccent)))
                        .append("'> ")
                        .append(m4.group(6))
                        .append(m4.group(8))
                        .append("  ")
                        .append("</font>")
                        .append("| Amount")
                        .append("<font color='")
                        .append(String.format("#%06x", 0xffffff & ContextCompat.getColor(context, R.color.colorAccent)))
                        .append("'> ")
                        .append(Objects.requireNonNull(m4.group(10)).replace("v", ""))
                        .append(" </font>")
                        .append("TK")
                        .toString();
            } else if (m5.find()) {
                return new StringBuilder().append("<font color='")
                        .append(String.format("#%06x", 0xffffff & ContextCompat.getColor(context, R.color.colorAccent)))
                        .append("'>")
                        .append(m5.group(3))
                        .append(" </font>")
                        .append("|")
                        .append("<font color='")
                        .append(String.format("#%06x", 0xffffff & ContextCompat.getColor(context, R.color.colorAccent)))
                        .append("'> Amount:")
                        .append(m5.group(5))
                        .append("</font>")
                        .toString();
            }
        }
        // A code that fits none of the five patterns is shown exactly as given.
        return code;
    }

    public static Drawable getOperatorIcon(Context context, String operator, boolean statement) {
        int drawable;
        // A statement row always gets the statement icon, whatever the operator.
        if (statement) {
            drawable = R.drawable.ic_financial_statement;
        } else try {
            // valueOf is case-sensitive. Names outside OperatorType get the default icon, as do
            // the enum constants not listed; null throws NullPointerException.
            switch (OperatorType.valueOf(operator)) {
                case GP:
                case GPP:
                case SK:
                    drawable = R.drawable.operator_gp;
                    break;
                case BL:
                case BLP:
                    drawable = R.drawable.operator_bl;
                    break;
                case RB:
                case RBP:
                    drawable = R.drawable.operator_robi;
                    break;
                case AT:
                case ATP:
                    drawable = R.drawable.operator_airtel;
                    break;
                case TT:
                case TTP:
                    drawable = R.drawable.operator_teletalk;
                    break;
                // Each alias pair, such as BK with B, shares one icon, and describeOperator pairs
                // the same names for its labels.
                case BK:
                case B:
                    drawable = R.drawable.service_bkash;
                    break;
                case RK:
                case s:
                    drawable = R.drawable.service_rocket;
                    break;
                case NG:
                case N:
                    drawable = R.drawable.service_nagad;
                    break;
                case ADTH:
                    drawable = R.drawable.payment_akash;
                    break;
                case BPRE:
                case BPOS:
                    drawable = R.drawable.payment_bpdb;
                    break;
                case PPOS:
                    drawable = R.drawable.payment_palli;
                    break;
                case DESCO:
                    drawable = R.drawable.bill_desco;
                    break;
                default:
                    drawable = R.drawable.no_operator_black;
                    break;
            }
        } catch (IllegalArgumentException e) {
            drawable = R.drawable.no_operator_black;
        }
        // The chosen resource id is resolved against the given context's theme.
        return ContextCompat.getDrawable(context, drawable);
    }

    /**
     * Returns 0 for statement rows, for codes and messages no pattern fits, and when parsing
     * fails. Otherwise it returns the amount group chosen the same way formatMessage chooses what
     * to show.
     */
    public static double parseAmount(String message, String code, boolean statement) {
        double amount = 0;
        if (statement) {
            return amount;
        } else if (!code.toLowerCase().contains(">") || code.toLowerCase().contains("r") || code.contains("p")) {
            Pattern pattern = Pattern.compile("(\\*\\d{3}\\*)(\\d{2}\\*)?(\\d{10,12})\\*(\\d{1,7})");
            Matcher matcher = pattern.matcher(message);
            if (matcher.find()) {
                // Group 4 holds only digits, so "*123*01712345678*250" parses to 250.0.
                return Double.parseDouble(Objects.requireNonNull(matcher.group(4)));
            }
        } else {
            Pattern simple = Pattern.compile("^(\\d>)(\\d{10,12})>(\\d{1,7})");
            Pattern multiple = Pattern.compile("^((\\d>)+)(\\d{2,25})(>)(\\d{2,12})(>)(\\d{1,10})(>)(\\d{4,5}|%[A-z]+Pin%)");
            Pattern type = Pattern.compile("([bn])(\\d>\\d>\\d>)(\\d{10,12})>(\\d+)>(\\d{4,5}|%[A-z]+Pin%)");
            Pattern rk = Pattern.compile("^(((\\d|\\d{11,12})>)+)(\\d{2,25})(>)(\\d{1,2})(>)(\\d{4})(>)((v)\\d{1,8})(>)(\\d{4,5}|%[A-z]+Pin%)$");
            Pattern billPaymentPattern = Pattern.compile("^((\\d>)+)(\\d{2,25})(>)(\\d{2,12})(>)(\\d{4,5}|%[A-z]+Pin%)");
            Matcher m1 = simple.matcher(code);
            Matcher m2 = multiple.matcher(code);
            Matcher m3 = type.matcher(code);
            Matcher m4 = rk.matcher(code);
            Matcher m5 = billPaymentPattern.matcher(code);
            // The checks run in the same order as in formatMessage so the amount agrees with the
            // displayed fields; any exception is printed and the method falls through to return 0.
            try {
                if (m1.find()) {
                    return Double.parseDouble(Objects.requireNonNull(m1.group(3)));
                } else if (m2.find()) {
                    return Double.parseDouble(Objects.requireNonNull(m2.group(7)));
                } else if (m3.find()) {
                    return Double.parseDouble(Objects.requireNonNull(m3.group(4)));
                } else if (m4.find()) {
                    // rk's amount group keeps its leading 'v', which is removed before parsing, so
                    // "v500" becomes 500.0.
                    return Double.parseDouble(Objects.requireNonNull(m4.group(10)).replace("v", "").trim());
                } else if (m5.find()) {
                    return Double.parseDouble(Objects.requireNonNull(m5.group(5)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return amount;
    }

    public static String describeOperator(String operator) {
        try {
            // The name is uppercased before lookup, except the lower-case rocket constant s.
            // Unknown names are caught and returned as given, but a null operator throws before
            // the try can help.
            switch (OperatorType.valueOf(operator.equals(OperatorType.s.name()) ? operator : operator.toUpperCase())) {
                // Most cases wrap the enum label in a font tag with a fixed colour; the aliases B,
                // s and N reuse the labels of BK, RK and NG.
                case GP:
                    return "<font color ='#00ccff'>" + OperatorType.GP.getLabel() + "</font>";
                case GPP:
                    return "<font color ='#00ccff'>" + OperatorType.GPP.getLabel() + "</font>";
                case SK:
                    return "<font color ='#ffeb3b'>" + OperatorType.SK.getLabel() + "</font>";
                case BL:
                    return "<font color ='#f26522'>" + OperatorType.BL.getLabel() + "</font>";
                case BLP:
                    return "<font color ='#f26522'>" + OperatorType.BLP.getLabel() + "</font>";
                case RB:
                    return "<font color ='red'>" + OperatorType.RB.getLabel() + "</font>";
                case RBP:
                    return "<font color ='red'>" + OperatorType.RBP.getLabel() + "</font>";
                case AT:
                    return "<font color ='red'>" + OperatorType.AT.getLabel() + "</font>";
                case ATP:
                    return "<font color ='red'>" + OperatorType.ATP.getLabel() + "</font>";
                case TT:
                    return "<font color ='#00cc66'>" + OperatorType.TT.getLabel() + "</font>";
                case TTP:
                    return "<font color ='#00cc66'>" + OperatorType.TTP.getLabel() + "</font>";
                case BK:
                case B:
                    return "<font color ='#ff0066'>" + OperatorType.BK.getLabel() + "</font>";
                case RK:
                case s:
                    return "<font color ='#9900cc'>" + OperatorType.RK.getLabel() + "</font>";
                case NG:
                case N:
                    return "<font color ='#ff9900'>" + OperatorType.NG.getLabel() + "</font>";
                case ADTH:
                    return "<font color ='#ff0066'>Bill | " + OperatorType.ADTH.getLabel() + "</font>";
                case BPRE:
                    return "<font color ='#ff0066'>Bill | " + OperatorType.BPRE.getLabel() + "</font>";
                case BPOS:
                    return "<font color ='#ff0066'>Bill | " + OperatorType.BPOS.getLabel() + "</font>";
                case PPOS:
                    return "<font color ='#ff0066'>Bill | " + OperatorType.PPOS.getLabel() + "</font>";
                case DESCO:
                    return "<font color ='#dec11b'>Bill | " + OperatorType.DESCO.getLabel() + "</font>";
                // REG and AB return the bare label with no colour tag.
                case REG:
                    return OperatorType.REG.getLabel();
                // FT ignores its enum label and always shows the fixed text Balance Transfer.
                case FT:
                    return "<font color = '#ffb300'>Balance Transfer</font>";
                case AB:
                    return OperatorType.AB.getLabel();
                case MONTHLY_BONUS:
                    return "<font color = '#2e7d32'>" + OperatorType.MONTHLY_BONUS.getLabel() + "</font>";
                case MONTHLY_CHARGE:
                    return "<font color = '#d32f2f'>" + OperatorType.MONTHLY_CHARGE.getLabel() + "</font>";
                case DRIVE_BONUS:
                    return "<font color = '#2e7d32'>" + OperatorType.DRIVE_BONUS.getLabel() + "</font>";
                case TRX_REFUND:
                    return "<font color = '#2e7d32'>" + OperatorType.TRX_REFUND.getLabel() + "</font>";
                case TRX_CHARGE:
                    return "<font color = '#d32f2f'>" + OperatorType.TRX_CHARGE.getLabel() + "</font>";
                case ADD_API_BALANCE:
                    return "<font color = '#2e7d32'>" + OperatorType.ADD_API_BALANCE.getLabel() + "</font>";
                case REMOVE_API_BALANCE:
                    return "<font color = '#d32f2f'>" + OperatorType.REMOVE_API_BALANCE.getLabel() + "</font>";
                case ADD_BALANCE:
                    return "<font color = '#2e7d32'>" + OperatorType.ADD_BALANCE.getLabel() + "</font>";
                case REMOVE_BALANCE:
                    return "<font color = '#d32f2f'>" + OperatorType.REMOVE_BALANCE.getLabel() + "</font>";
                // Constants with no case here, like names the lookup rejects, come back as the
                // original string rather than the uppercased one.
                default:
                    return operator;
            }
        } catch (IllegalArgumentException e) {
            return operator;
        }
    }

    /**
     * US symbols keep '.' as the decimal point whatever the device locale. "#.####" drops trailing
     * zeros and rounds beyond four places, so 10.0 prints "10" and 3.14159 prints "3.1416". An
     * argument that is not a Number makes DecimalFormat throw IllegalArgumentException.
     */
    public static String formatNumber(Object number) {
        return new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US)).format(number);
    }

}
