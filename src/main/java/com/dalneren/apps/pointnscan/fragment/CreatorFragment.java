/*
 * Shows a grid of barcode formats from which the user starts creating a code, and routes each tap
 * to the matching creation screen. A tap on a 2D format opens FormatTypeDialog to choose a content
 * type. A tap on a 1D format goes straight to CreatorDetailsActivity with raw text. When a code
 * was handed in through selectCode, a tap instead validates that code against the tapped format
 * and opens CreatorCreateActivity. That code lives in the fragment's pendingCode while no adapter
 * exists and in the adapter's pendingCode while the view is built. The host activity must
 * implement the settings listener, or onAttach throws.
 */
package com.dalneren.apps.pointnscan.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.activity.AppLogger;
import app.activity.ResultActions;

import com.dalneren.apps.pointnscan.R;
import com.dalneren.apps.pointnscan.ui.CreatorCreateActivity;
import com.dalneren.apps.pointnscan.ui.CreatorDetailsActivity;

import java.util.ArrayList;

public class CreatorFragment extends Fragment implements ValidationErrorDialogFragment.OnValidationErrorDialogInteractionListener {
    private static String TAG = "CreatorFragment";

    /**
     * Set in onAttach and cleared in onDetach, so menu handlers check it for null before calling
     * it.
     */
    private SettingsFragment.OnMainActivityInteractionListener listener;
    View rootView;
    private GridView gridView;
    private AppLogger logger;
    /**
     * Holds a code handed in through selectCode while no adapter exists; onCreateView passes it to
     * the new adapter.
     */
    private String pendingCode = null;
    private ChooseCodeAdapter adapter = null;

    public CreatorFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options menu inflated in onCreateOptionsMenu would never be shown.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.creator_fragment, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_creator, container,false);
        logger = new AppLogger(TAG, getContext());

        gridView = rootView.findViewById(R.id.gV_chooseCode);

        // Format values are bit flags: 256 QR, 2048 PDF417, 16 Data Matrix, 4096 Aztec, 2 Code 39, 4 Code 93,
        // 1 Code 128, 8 Codabar, 512 UPC-A, 1024 UPC-E, 64 EAN-8, 32 EAN-13, 128 ITF
        ArrayList<CodeFormatItem> items = new ArrayList<>();
        items.add(new CodeFormatItem(256, getString(R.string.format_QR), R.drawable.ic_qr_black_160dp ));
        items.add(new CodeFormatItem(2048, getString(R.string.format_PDF417), R.drawable.ic_pdf417_black_180dp ));
        items.add(new CodeFormatItem(16, getString(R.string.format_DATA_MATRIX), R.drawable.ic_datamatrix_black_160dp ));
        items.add(new CodeFormatItem(4096, getString(R.string.format_AZTEC), R.drawable.ic_aztec_black_160dp ));
        items.add(new CodeFormatItem(2, getString(R.string.format_CODE_39), R.drawable.ic_code39_black_180dp ));
        items.add(new CodeFormatItem(4, getString(R.string.format_CODE_93), R.drawable.ic_code93_black_180dp ));
        items.add(new CodeFormatItem(1, getString(R.string.format_CODE_128), R.drawable.ic_code128_black_180dp ));
        items.add(new CodeFormatItem(8, getString(R.string.format_CODABAR), R.drawable.ic_codabar_black_180dp ));
        items.add(new CodeFormatItem(512, getString(R.string.format_UPC_A), R.drawable.ic_upca_black_180dp ));
        items.add(new CodeFormatItem(1024, getString(R.string.format_UPC_E), R.drawable.ic_upce_black_180dp ));
        items.add(new CodeFormatItem(64, getString(R.string.format_EAN_8), R.drawable.ic_ean8_black_180dp ));
        items.add(new CodeFormatItem(32, getString(R.string.format_EAN_13), R.drawable.ic_ean13_black_180dp ));
        items.add(new CodeFormatItem(128, getString(R.string.format_ITF), R.drawable.ic_itf_black_180dp ));


        // The adapter keeps this fragment so its tile clicks can start activities and show dialogs
        // through it.
        adapter = new ChooseCodeAdapter(this, R.layout.choose_code_adapter, items );

        // Passes on a code that arrived before the view was built, then clears it here so the
        // adapter is its only holder.
        if(pendingCode != null) {
            adapter.setPendingCode(pendingCode);
            pendingCode = null;
        }

        gridView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is dropped with the view, so its code moves back to pendingCode, where
        // selectCode also keeps one until onCreateView runs again.
        pendingCode = adapter.pendingCode;
        adapter = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Returns true even when no listener is attached, so the item counts as handled either
        // way.
        if (id == R.id.action_settings) {
            if(listener!=null){
                listener.onSettingsAction();
            }
            return true;
        }

        if (id == R.id.action_share) {
            if(listener!=null){
                listener.onShareAction();
            }
            return true;
        }

        // Any other menu id is left to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * If the view is not built yet, the adapter is null, so the code is held in pendingCode until
     * onCreateView creates the adapter and hands it over.
     */
    public void selectCode(String codeContent) {
        if(adapter != null) {
            adapter.setPendingCode(codeContent);
        } else {
            pendingCode = codeContent;
        }
    }

    /**
     * Callback of ValidationErrorDialogFragment's listener; it clears the code in both places, so
     * the next tap takes the normal format path instead of validating again.
     */
    @Override
    public void onCreationCancelled() {
        if(adapter != null) {
            adapter.setPendingCode(null);
        }
        pendingCode = null;
    }


    /**
     * One tile in the grid: format is a bit flag from the list in onCreateView, label is the display name
     * and iconRes is a drawable id. It is parcelable so it can travel in FormatTypeDialog's
     * arguments.
     */
    public static class CodeFormatItem implements Parcelable{
        /**
         * Picks the case in the adapter's switch and is sent on as the "af" extra.
         */
        int format;
        int iconRes;
        String label;

        public CodeFormatItem(int format, String label, int iconRes){
            this.format = format;
            this.iconRes = iconRes;
            this.label = label;
        }



        public int getIconRes() {
            return iconRes;
        }


        public String getLabel() {
            return label;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The fields are written in this order and read back in the same order by the Parcel
            // constructor; changing one side alone would swap label and numbers.
            dest.writeInt(this.format);
            dest.writeString(this.label);
            dest.writeInt(this.iconRes);
        }

        protected CodeFormatItem(Parcel in) {
            this.format = in.readInt();
            this.label = in.readString();
            this.iconRes = in.readInt();
        }

        public static final Parcelable.Creator<CodeFormatItem> CREATOR = new Parcelable.Creator<CodeFormatItem>() {
            @Override
            public CodeFormatItem createFromParcel(Parcel source) {
                return new CodeFormatItem(source);
            }

            @Override
            public CodeFormatItem[] newArray(int size) {
                return new CodeFormatItem[size];
            }
        };
    }

    /**
     * Each tile's click either validates the pending code or opens the format-specific path,
     * depending on whether pendingCode is set.
     */
    public static class ChooseCodeAdapter extends ArrayAdapter {
        int layoutId;
        ArrayList items;
        private Fragment fragment;
        /**
         * When non-null, a tap on any tile validates this code against that tile's format instead
         * of starting a new creation.
         */
        private String pendingCode = null;



        public ChooseCodeAdapter(Fragment fragment, int layoutResourceId, ArrayList items){
            super(fragment.getContext(), layoutResourceId, items);
            this.fragment = fragment;
            this.layoutId = layoutResourceId;
            this.items = items;
        }

        public void setPendingCode(String pendingCode) {
            this.pendingCode = pendingCode;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Disabling every item stops the GridView from handling clicks or selection itself; taps
         * reach the listener set on the tile's card view.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(layoutId, null);
            final CodeFormatItem item = (CodeFormatItem) items.get(position);

            TextView labelTV = v.findViewById(R.id.tV_cCodeName);
            ImageView iconIV = v.findViewById(R.id.iV_cCodeImg);

            labelTV.setText(item.getLabel());
            iconIV.setImageResource(item.getIconRes());

            View codeContainer = v.findViewById(R.id.cV_chooseCode);
            codeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(pendingCode != null) {
                        // 7 is the raw text type
                        ResultActions.ValidationResult result = ResultActions.validateInput(pendingCode, item.format, 7, getContext());
                        if(result.valid) {
                            Intent intent = new Intent(fragment.getContext(), CreatorCreateActivity.class);
                            intent.putExtra("ac", result.message);
                            intent.putExtra("af", item.format);
                            // Cleared before the activity starts, so later taps in this grid go
                            // back to the normal format path.
                            pendingCode = null;
                            fragment.startActivity(intent);
                        } else {
                            // On failure the code stays pending, so the user can try another
                            // format or cancel through the dialog's callback.
                            ValidationErrorDialogFragment
                                    .newInstance(fragment.getString(R.string.validation_error_prefix) + result.message)
                                    .show(fragment.getChildFragmentManager(), "vedf");
                        }

                        // Ends here so validation mode never falls through to the format switch
                        // below.
                        return;
                    }
                    // The order of types added below sets the order of entries in the dialog; a QR
                    // tap, for example, gives nine entries with 7 first.
                    ArrayList<Integer> types = new ArrayList<>();
                    // Each item in onCreateView falls into exactly one of these cases; a format added there
                    // without a case here does nothing when tapped.
                    switch (item.format) {
                        // 2D formats: let the user pick the content type
                        case 256:
                        case 4096:
                        case 16:
                        case 2048:
                            types.add(7);
                            types.add(8);
                            types.add(1);
                            types.add(4);
                            types.add(6);
                            types.add(2);
                            types.add(9);
                            types.add(10);
                            types.add(11);
                            FormatTypeDialog.newInstance(types, item, getContext()).show(fragment.getFragmentManager(), "stf");
                            break;
                        // 1D formats: raw text only
                        case 32:
                        case 64:
                        case 512:
                        case 1024:
                        case 128:
                        case 1:
                        case 4:
                        case 2:
                        case 8:
                            // With no context the tap does nothing.
                            Context context = getContext();
                            if(context!=null) {
                                Intent intent = new Intent(context, CreatorDetailsActivity.class);
                                intent.putExtra("at", 7);
                                intent.putExtra("af", item.format);
                                context.startActivity(intent);
                            }
                            break;
                    }

                }
            });
            return v;
        }
    }



    public static class FormatTypeDialog extends DialogFragment {
        private CharSequence[] items;
        private ArrayList types;
        private CodeFormatItem format;

        /**
         * Builds display labels in the same order as types, so list position i in the dialog
         * stands for types.get(i).
         */
        public static FormatTypeDialog newInstance(ArrayList<Integer> types, CodeFormatItem format, Context context){
            ArrayList<CharSequence> list = new ArrayList<>();
            for(int type : types){
                // type 7 is shown as raw text
                if(type == 7){
                    list.add(context.getString(R.string.type_text_raw));
                } else {
                    list.add(ResultActions.getTypeName(type, context));
                }
            }

            CharSequence[] items = list.toArray(new CharSequence[0]);
            FormatTypeDialog fragment = new FormatTypeDialog();
            Bundle args = new Bundle();
            // Kept in the arguments so that a dialog recreated by the framework gets them back in
            // onCreate.
            args.putCharSequenceArray("tns", items);
            args.putIntegerArrayList("ts", types);
            args.putParcelable("fit", format);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the three fields stay null; newInstance always sets them.
            if(getArguments()!=null) {
                items = getArguments().getCharSequenceArray("tns");
                types = getArguments().getIntegerArrayList("ts");
                format = getArguments().getParcelable("fit");

            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.select_type)
                    .setItems(items, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // which indexes both items and types, because newInstance built them
                            // in the same order; with the 2D list, which 0 gives type 7.
                            int type = (int) types.get(which);
                            // Qualified access is needed because the local variable format shadows
                            // the field.
                            int format = CreatorFragment.FormatTypeDialog.this.format.format;
                            Context context = getContext();
                            if(context!=null) {
                                Intent intent = new Intent(context, CreatorDetailsActivity.class);
                                intent.putExtra("at", type);
                                intent.putExtra("af", format);
                                context.startActivity(intent);
                            }
                        }
                    });

            return builder.create();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here makes a host without the interface crash at attach time rather than later
        // when a menu item is tapped.
        if (context instanceof SettingsFragment.OnMainActivityInteractionListener) {
            listener = (SettingsFragment.OnMainActivityInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMainActivityInteractionListener");
        }
    }
}
