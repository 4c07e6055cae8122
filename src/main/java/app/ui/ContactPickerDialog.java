/*
 * Shows a full-width dialog listing the phone's numbers with their contact names, filters the list
 * as the user types, and writes the tapped number into the EditText given at construction before
 * closing. onCreateView inflates the layout, then onViewCreated checks the input and the
 * READ_CONTACTS permission, loads every number once through loadContacts and hands the list to
 * ContactsAdapter. Each search keystroke builds a new adapter over a filtered copy of that loaded
 * list, so the phone is queried only once per opening. Back presses and outside taps do not close
 * it; it closes on a title tap or a selection.
 */
package app.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import sam.technology.easy.R;

public class ContactPickerDialog extends DialogFragment {

    /**
     * Field that receives the chosen number. The adapter writes to it on a tap, so it must be
     * non-null whenever the list is shown.
     */
    private final EditText numberInput;

    public ContactPickerDialog(EditText numberInput) {
        this.numberInput = numberInput;
    }

    // the system recreates the picker (after a rotation) without its input: it closes at once
    public ContactPickerDialog() {
        this(null);
    }

    /**
     * Has the shape of a DialogInterface.OnClickListener so it can serve as the permission
     * dialog's positive button. It asks for READ_CONTACTS with request code 0 and does not use the
     * dialog or button arguments.
     */
    private static void requestContactsPermission(Activity activity, DialogInterface dialog, int which) {
        UiUtils.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 0);
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Stretches the dialog window to full width while its height follows the content.
        Objects.requireNonNull(requireDialog()).getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the title tap or a contact selection calls dismiss from here on.
        setCancelable(false);
        if (numberInput == null) {
            dismiss();
            return;
        }
        // Without the permission, an explanation dialog is shown and the picker closes at once.
        // Choosing Agree only requests the permission; nothing here reopens the picker, so the
        // user has to open it again to see contacts.
        if (!UiUtils.hasPermission(requireContext(), Manifest.permission.READ_CONTACTS)) {
            final Activity activity = requireActivity();
            var builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(R.string.permission_required)
                    .setMessage(R.string.need_phonebook_permission_details)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton("Agree", (dialog, which) -> requestContactsPermission(activity, dialog, which));
            builder.create().show();
            dismiss();
            return;
        }

        //populate contacts from phone
        ArrayList<HashMap<String, Object>> contacts = new ArrayList<>(loadContacts());
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        TextView searchInput = view.findViewById(R.id.search);
        // The full list stays in contacts. The search listener below always filters from it, never
        // from the subset currently shown.
        recyclerView.setAdapter(new ContactsAdapter(contacts));
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));//set the layout manager

        // Tapping the title closes the picker.
        view.findViewById(R.id.title).setOnClickListener(clicked -> onCloseClicked(clicked));
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                //filtering according to search input
                if (text.toString().isEmpty())
                    recyclerView.setAdapter(new ContactsAdapter(contacts));
                else {
                    // Matching is a case-insensitive substring test against the name or the
                    // number. For example, the query "ali" keeps a contact named "Khalid". An
                    // empty query puts back the full list.
                    final ArrayList<HashMap<String, Object>> foundContacts = new ArrayList<>();
                    for (HashMap<String, Object> contact : contacts) {
                        // Stored numbers hold digits only, so a query with spaces or "+" never
                        // matches a number. A contact without a name matches by number.
                        if (Objects.toString(contact.get("name"), "").toLowerCase().contains(text.toString().toLowerCase()) || Objects.requireNonNull(contact.get("number")).toString().toLowerCase().contains(text.toString().toLowerCase()))
                            foundContacts.add(contact);
                    }
                    recyclerView.setAdapter(new ContactsAdapter(foundContacts));
                }
            }

            @Override
            public void afterTextChanged(Editable text) {

            }
        });
    }

    /**
     * Queries the phone-number table sorted by upper-cased display name. Each row becomes one map
     * with the keys name and number, so a contact with two numbers yields two entries.
     */
    public ArrayList<HashMap<String, Object>> loadContacts() {
        //loading contacts from phone
        var contacts = requireActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, "UPPER(display_name) ASC");
        // Places the cursor before the first row so the loop's first moveToNext lands on row zero.
        contacts.moveToPosition(-1);
        var contactsData = new ArrayList<HashMap<String, Object>>();//list of sub items
        while (contacts.moveToNext()) {
            String originalName = contacts.getString(contacts.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String originalNumber = contacts.getString(contacts.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
            originalNumber = originalNumber.replaceAll("[()\\s-]+", "");
            originalNumber = originalNumber.replaceAll("[^0-9]", "");
            // The number is reduced to digits and a leading 88 is then dropped. For example, "+88
            // (012) 345-678" becomes "88012345678" and then "012345678".
            originalNumber = originalNumber.startsWith("88") ? originalNumber.substring(2) : originalNumber;
            HashMap<String, Object> contactData = new HashMap<>();//sub item
            contactData.put("name", originalName);
            contactData.put("number", originalNumber);
            contactsData.add(contactData);
        }
        // Closing after the last row releases the query before the list is returned.
        contacts.close();
        return contactsData;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // onViewCreated receives this view and looks up the list, the search field and the title
        // in it.
        return inflater.inflate(R.layout.contacts_view, container, false);
    }

    //adapter listing the contacts
    private class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {
        /**
         * Either the full loaded list or a filtered copy. The adapter only reads it.
         */
        ArrayList<HashMap<String, Object>> contacts;

        public ContactsAdapter(ArrayList<HashMap<String, Object>> contacts) {
            this.contacts = contacts;
        }

        @NonNull
        @Override
        public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = requireActivity().getLayoutInflater().inflate(R.layout.contacts_custom_layout, parent, false);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ContactViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        /**
         * Views are looked up on each bind because the holder keeps no references. The click
         * listener reads the number back from the row's TextView, so the input receives the
         * normalized digits shown on screen.
         */
        @Override
        public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {//bind view
            final var itemView = holder.itemView;
            final var cardView = (CardView) itemView.findViewById(R.id.cardView);
            final var name = (TextView) itemView.findViewById(R.id.contactName);
            final var number = (TextView) itemView.findViewById(R.id.contactNumber);
            // A missing value shows as empty, so a recycled row keeps no text of another contact.
            try {
                name.setText(Objects.toString(contacts.get(position).get("name"), ""));
            } catch (Exception ignored) {
            }
            try {
                number.setText(Objects.toString(contacts.get(position).get("number"), ""));
            } catch (Exception ignored) {
            }
            cardView.setOnClickListener(v -> onContactSelected(number, v));
        }

        /**
         * numberInput is non-null here, because onViewCreated returns before creating any adapter
         * when it is null.
         */
        private void onContactSelected(TextView number, View v) {
            numberInput.setText(number.getText().toString());
            dismiss();
        }

        /**
         * Holder with no fields; binding finds its views through itemView.
         */
        public class ContactViewHolder extends RecyclerView.ViewHolder {
            public ContactViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
