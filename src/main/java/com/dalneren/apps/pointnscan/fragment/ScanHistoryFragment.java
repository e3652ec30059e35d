/*
 * Shows the stored scan history as a scrolling list built from a Cursor that is loaded off the
 * main thread, and opens a picked entry either in a detail pane beside the list or in its own
 * screen. The fragment holds the scroll, selection and item-count state, which survives rotation
 * through the saved-instance Bundle, and the adapter reads and writes that state directly through
 * its host reference. Each load goes from initLoader or restartLoader to the AsyncTaskLoader, and
 * onLoadFinished then hands the cursor to swapCursor. swapCursor calls onDataChanged, which
 * toggles the empty view, keeps the selection in range, opens the selected item in two-pane mode
 * and restores scroll once. Deletes, from a row button or the clear-all dialog, go through the
 * ContentResolver and then restart the same loader so the list refreshes.
 */
package com.dalneren.apps.pointnscan.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activity.ScanHistoryQuery;
import app.activity.ScanResult;
import app.activity.ResultActions;
import app.activity.SessionInfoKeys;
import app.activity.UiStrings;
import app.activity.AppLogger;

import com.google.android.material.snackbar.Snackbar;
import com.dalneren.apps.pointnscan.R;
import com.dalneren.apps.pointnscan.classes.MyApplicationClass;
import com.dalneren.apps.pointnscan.data.HistoryContract;
import com.dalneren.apps.pointnscan.ui.BarcodeDetailActivity;
import com.dalneren.apps.pointnscan.ui.FilterHistoryActivity;
import dialog.ExportHistoryDialogFragment;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Implementing OnSettingsChangedListener lets ClearHistoryDialogFragment, shown on this fragment's
 * child manager, call onUpdate to reload the list after it deletes everything.
 */
public class ScanHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SettingsFragment.OnSettingsChangedListener
{
    /**
     * Tag handed to the AppLogger built in onCreateView.
     */
    private static String logTag = "ScanHistoryFragment";

    /**
     * One loader id, used by initLoader, by restartLoader in onResume and onUpdate, and by the row
     * delete handler, so every reload replaces the same loader rather than adding a second.
     */
    private static final int HISTORY_LOADER = 545;

    private ScanHistoryAdapter adapter;
    /**
     * Set in onAttach and cleared in onDetach, so the settings and share menu actions check it for
     * null before use.
     */
    private SettingsFragment.OnMainActivityInteractionListener listener;

    /** true when the layout has a detail container (two-pane mode). */
    private boolean twoPane;

    /** Saved state for scroll position and selected item - survives screen rotation. */
    private int firstVisiblePosition  = 0;
    /**
     * Pixel distance from the list's top padding to the top of the first visible row; it is
     * negative when that row is partly scrolled off, e.g. a row top of -30 with zero padding gives
     * -30.
     */
    private int firstVisibleOffset    = 0;
    /**
     * Adapter position of the highlighted or opened row; openItem sets it, and the delete handler
     * and onDataChanged shift or clamp it.
     */
    private int selectedPosition      = 0;
    /**
     * Row count seen on the last non-empty load; -1 means none yet, so the first load never counts
     * as growth in onDataChanged.
     */
    private int lastItemCount         = -1;

    /**
     * Kept so onSaveInstanceState can read the first visible position and the adapter's deferred
     * scroll restore can scroll it.
     */
    private LinearLayoutManager layoutManager;
    private RecyclerView        recyclerView;
    /**
     * Created in onCreateView and used by the menu handlers and the adapter's click handlers,
     * which therefore rely on the view having been built.
     */
    private AppLogger analytics;
    // ------------------------------------------------------------------ lifecycle

    public ScanHistoryFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.scan_history_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Stored in a field because the adapter's onDataChanged later looks up the empty-list
        // view, the list and the detail container inside it.
        rootView = inflater.inflate(
                R.layout.fragment_scan_history, container, false);

        // ---- restore saved state ----
        if (savedInstanceState != null)
        {
            // Reads back the four values that onSaveInstanceState writes under the same keys.
            firstVisiblePosition = savedInstanceState.getInt(SessionInfoKeys.scrollPosition);
            firstVisibleOffset   = savedInstanceState.getInt(SessionInfoKeys.scrollOffset);
            selectedPosition     = savedInstanceState.getInt(SessionInfoKeys.selectedPosition);
            lastItemCount        = savedInstanceState.getInt(SessionInfoKeys.itemCount);
        }
        else
        {
            // A fresh start resets everything; lastItemCount of -1 keeps the first load from
            // resetting the selection.
            firstVisiblePosition = 0;
            firstVisibleOffset   = 0;
            selectedPosition     = 0;
            lastItemCount        = -1;
        }

        // ---------- get history data from database and display ----------
        analytics = new AppLogger(logTag, getContext());

        // two-pane mode when the layout has a detail container
        if (rootView.findViewById(R.id.barcode_detail_container) != null)
        {
            // twoPane is only ever set to true here; in a layout without the detail container it
            // stays at its default false.
            twoPane = true;
        }

        // --- RecyclerView setup ---
        recyclerView = rootView.findViewById(R.id.barcode_list);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Draws the theme's list divider under each row; see DividerItemDecoration below.
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // The adapter is built with each new view, so its one-time scroll restore runs again for
        // every view created; its constructor reads host.getContext(), so the fragment must
        // already be attached.
        adapter = new ScanHistoryAdapter(this, twoPane);
        recyclerView.setAdapter(adapter);

        // Restore scroll position is done via LinearLayoutManager inside the adapter's
        // onDataChanged() - screen-rotation state is captured in onSaveInstanceState.

        LoaderManager.getInstance(this).initLoader(HISTORY_LOADER, null, this);

        return rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Drops the activity reference so menu actions after detach do nothing instead of calling
        // a gone activity.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_filter_history)
        {
            analytics.logSelectContent(AppLogger.EventType.SELECT_CONTENT, UiStrings.filterHistoryActionBarEvent, UiStrings.filterHistoryActionId);
            Intent intent = new Intent(getContext(), FilterHistoryActivity.class);
            // The filter screen is a separate activity; when the user comes back, onResume
            // restarts the loader so the list reflects any change.
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_export_history)
        {
            analytics.logSelectContent(AppLogger.EventType.SELECT_CONTENT, UiStrings.exportHistoryActionBarEvent, UiStrings.exportHistoryActionId);
            ExportHistoryDialogFragment exportHistoryDialogFragment = new ExportHistoryDialogFragment();
            // Shown on the child fragment manager so the dialog lives inside this fragment rather
            // than the activity.
            exportHistoryDialogFragment.show(getChildFragmentManager(), "ehd");
            return true;
        }
        if (id == R.id.action_clear_history)
        {
            analytics.logSelectContent(AppLogger.EventType.SELECT_CONTENT, UiStrings.clearHistoryActionBarEvent, UiStrings.clearHistoryActionId);
            ClearHistoryDialogFragment clearHistoryDialogFragment = new ClearHistoryDialogFragment();
            // Shown on the child manager so ClearHistoryDialogFragment.onAttach finds this
            // fragment as its parent and can call onUpdate after deleting.
            clearHistoryDialogFragment.show(getChildFragmentManager(), "chd");
            return true;
        }
        if (id == R.id.action_settings)
        {
            if (listener != null)
            {
                // Settings and share are handled by the host activity through the interface
                // checked in onAttach.
                listener.onSettingsAction();
            }

            return true;
        }
        if(id == R.id.action_share)
        {
            if(listener != null)
            {
                listener.onShareAction();
            }
            return true;
        }

        // Ids not handled above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refresh the cursor data - adapter's onDataChanged() restores scroll position
        // once the cursor is ready.
        LoaderManager.getInstance(this).restartLoader(HISTORY_LOADER, null, this);
        MyApplicationClass.sharedState.update(getContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Capture current scroll position from the LayoutManager before the view is destroyed.
        firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        // With a LinearLayoutManager the first child is the top row on screen; it is null when no
        // rows are shown, and the offset is then 0.
        View topView = recyclerView.getChildAt(0);
        firstVisibleOffset   = (topView == null) ? 0
                : (topView.getTop() - recyclerView.getPaddingTop());

        // Written under the same keys that onCreateView reads, together with the selection and
        // last count, so rotation restores all four.
        outState.putInt(SessionInfoKeys.scrollPosition, firstVisiblePosition);
        outState.putInt(SessionInfoKeys.scrollOffset, firstVisibleOffset);
        outState.putInt(SessionInfoKeys.selectedPosition, selectedPosition);
        outState.putInt(SessionInfoKeys.itemCount, lastItemCount);

        super.onSaveInstanceState(outState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The anonymous loader keeps the last cursor it delivered, so a restart of this same
        // loader redelivers it without running the query again.
        return new AsyncTaskLoader<Cursor>(getContext())
        {
            // Null until the first delivery, after which it always holds the latest delivered
            // cursor.
            Cursor cachedCursor = null;
            @Override
            public Cursor loadInBackground()
            {
                // Runs on a background thread; the query helper receives the context and the flag
                // as shown.
                try
                {
                    // Any query failure is logged and gives a null cursor. onLoadFinished then
                    // passes null to swapCursor, which empties the list.
                    return ScanHistoryQuery.queryScans(getContext(), true);
                }
                catch (Exception ex)
                {
                    analytics.logError(ex);
                }
                // Reached only after an exception, giving the null cursor the comment above
                // describes.
                return null;
            }

            // Records the cursor before passing it on, so onStartLoading can hand it back out
            // later.
            public void deliverCursor(Cursor cachedCursor)
            {
                this.cachedCursor = cachedCursor;
                super.deliverResult(cachedCursor);
            }

            @Override
            public void deliverResult(Cursor data) {
                // Every delivery, including the result of loadInBackground, is routed through
                // deliverCursor so the cache stays current.
                deliverCursor(data);
            }

            @Override
            protected void onStartLoading() {
                // A cached cursor is delivered at once with no new query; without one forceLoad
                // runs loadInBackground. restartLoader builds a new loader through onCreateLoader,
                // whose cache starts empty, so restarts always query afresh.
                if (cachedCursor != null) {
                    deliverCursor(cachedCursor);
                } else {
                    forceLoad();
                }
            }
        };
    }

    @Override
    public void onUpdate()
    {
        // Called by ClearHistoryDialogFragment after it deletes all rows; a restart forces a fresh
        // query so the list shows the empty state.
        LoaderManager.getInstance(this).restartLoader(HISTORY_LOADER, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // swapCursor installs the new cursor, refreshes the list and closes the previous cursor.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Passing null makes getItemCount report zero and closes the cursor the adapter held.
        adapter.swapCursor(null);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host activity must implement the interaction listener; any other host makes
        // attaching throw, so this fragment can only live in such activities.
        if (context instanceof SettingsFragment.OnMainActivityInteractionListener)
        {
            listener = (SettingsFragment.OnMainActivityInteractionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString()

                    + " must implement OnMainActivityInteractionListener");
        }
    }

    // ------------------------------------------------------------------ instance fields

    /** Root layout inflated in onCreateView - needed by onDataChanged to toggle views. */
    private View rootView;

    // ------------------------------------------------------------------ ClearHistoryDialogFragment

    /**
     * Dialog that asks the user for confirmation before deleting all scan history.
     */
    public static class ClearHistoryDialogFragment extends DialogFragment
    {
        /**
         * Points at the parent fragment from onAttach until onDetach, and is what the proceed
         * button calls after deleting.
         */
        SettingsFragment.OnSettingsChangedListener listener;

        @Override
        public void onDetach()
        {
            super.onDetach();
            listener = null;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Proceed deletes every history row and tells the parent to reload; Cancel does
            // nothing beyond the dialog closing.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.alert)
                    .setMessage(R.string.history_delete_warning)
                    .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Null selection and arguments make the delete apply to every row
                            // under the history content URI.
                            getContext().getContentResolver().delete(
                                    HistoryContract.HistoryColumns.CONTENT_URI,
                                    null, null);
                            // Reload the parent's list so the cleared history shows as empty.
                            listener.onUpdate();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { /* nothing */}
                    })
                    .create();
        }

        @Override
        public void onAttach(Context context)
        {
            super.onAttach(context);
            // This dialog reports back to its parent fragment (it is shown on that fragment's child
            // manager), not to the activity. The parent must implement OnSettingsChangedListener,
            // or attaching throws.
            if (getParentFragment() instanceof SettingsFragment.OnSettingsChangedListener)
            {
                listener = (SettingsFragment.OnSettingsChangedListener) getParentFragment();
            }
            else
            {
                throw new RuntimeException(getParentFragment().toString()

                        + " must implement OnHistoryDeleteListener");
            }
        }
    }

    // ------------------------------------------------------------------ ScanHistoryAdapter

    public static class ScanHistoryAdapter extends RecyclerView.Adapter
    {
        /**
         * The adapter reads and writes the host's selection, count, scroll fields, layoutManager,
         * rootView and analytics directly, so the host and adapter share one set of state.
         */
        private final ScanHistoryFragment host;
        private final boolean twoPane;
        /**
         * When true, the next onDataChanged toggles the empty and list views and, in two-pane
         * mode, reopens the selected item; deleting a row other than the selected one clears it
         * for one load so the detail pane stays as it is.
         */
        private boolean selectFirst = true;
        /** Set to true after the first cursor load triggers the initial scroll restore. */
        private boolean initialScrollDone = false;
        /**
         * Taken from the host when the adapter is built and used for resources, strings and
         * starting the detail activity.
         */
        private Context context;
        /**
         * Owned by the adapter: swapCursor replaces it and closes the one it held before.
         */
        private Cursor cursor;
        /** Reference to the RecyclerView this adapter is attached to (set in onAttachedToRecyclerView). */
        private RecyclerView attachedRecyclerView;

        ScanHistoryAdapter(ScanHistoryFragment host, boolean twoPane)
        {
            super();
            this.host    = host;
            this.twoPane = twoPane;
            context = host.getContext();
        }

        /** Tracks the currently highlighted item so we can un-highlight it on selection change. */
        private HistoryViewHolder selectedHolder;

        /**
         * Builds a ScanResult from the row at position, records that position as the selection,
         * then shows the detail either in the side pane or in a new activity.
         */
        private void openItem(int position)
        {
            // With no cursor yet loaded there is nothing to open.
            if(cursor == null)
            {
                return;
            }

            cursor.moveToPosition(position);

            // Timestamp.valueOf parses the stored local time, which must be in JDBC yyyy-mm-dd
            // hh:mm:ss[.f...] form or it throws IllegalArgumentException; getTime turns it into
            // epoch milliseconds.
            final ScanResult result = new ScanResult(
                    Timestamp.valueOf(cursor.getString(cursor
                            .getColumnIndex(HistoryContract.HistoryColumns.COLUMN_LOCAL_TIME))).getTime(),
                    cursor.getInt(cursor.getColumnIndex
                            (HistoryContract.HistoryColumns.COLUMN_VERSION)),
                    cursor.getInt(cursor.getColumnIndex
                            (HistoryContract.HistoryColumns.COLUMN_HISTORY_TYPE)),
                    cursor.getString(cursor.getColumnIndex
                            (HistoryContract.HistoryColumns.COLUMN_FILE_PATH)),
                    cursor.getString(cursor.getColumnIndex
                            (HistoryContract.HistoryColumns.COLUMN_JSON_TEXT)),
                    cursor.getString(cursor.getColumnIndex
                            (HistoryContract.HistoryColumns.COLUMN_RAW_VALUE)),
                    cursor.getString(cursor.getColumnIndex
                            (HistoryContract.HistoryColumns.COLUMN_DISPLAY_VALUE)),
                    cursor.getInt(cursor.getColumnIndex
                            (HistoryContract.HistoryColumns.COLUMN_FORMAT)),
                    cursor.getInt(cursor.getColumnIndex
                            (HistoryContract.HistoryColumns.COLUMN_VALUE_TYPE)));

            // The detail screen and fragment take a list under the key "abl", so the single result
            // is wrapped in a one-element list.
            ArrayList<ScanResult>  list = new ArrayList<>(1);
            list.add(result);
            // Recorded before the detail is shown so later bindRow calls highlight this row.
            host.selectedPosition = position;

            if (twoPane)
            {
                final Bundle arguments = new Bundle();
                arguments.putParcelableArrayList("abl", list);
                final BarcodeDetailFragment fragment = new BarcodeDetailFragment();
                fragment.setArguments(arguments);
                // Each call replaces whatever fragment is in the detail container, so opening the
                // same row again rebuilds its detail.
                host.getFragmentManager().beginTransaction()
                        .replace(R.id.barcode_detail_container, fragment)
                        .commit();
            }
            else
            {
                // Single-pane mode opens the detail as its own activity, started from the context
                // captured in the constructor.
                Intent intent = new Intent(context, BarcodeDetailActivity.class);
                intent.putParcelableArrayListExtra("abl", list);
                context.startActivity(intent);
            }
        }

        @Override
        public int getItemCount()
        {
            // Zero rows before the first load and after onLoaderReset, which is how the list reads
            // as empty.
            if (this.cursor == null)
                return 0;
            return this.cursor.getCount();
        }

        /**
         * Fills one recycled row from the cursor and wires its row, share, go and delete click
         * targets.
         */
        public void bindRow(final HistoryViewHolder holder, final int position)
        {
            this.cursor.moveToPosition(position);
            // Captured as a final local so the delete handler removes this exact row even if the
            // cursor later moves or is swapped.
            final int ID = this.cursor.getInt(this.cursor.getColumnIndex("_id"));
            // Built the same way as in openItem; the share and action buttons work from this
            // result.
            final ScanResult result = new ScanResult(
                    Timestamp.valueOf(cursor.getString(cursor
                            .getColumnIndex(HistoryContract.HistoryColumns.COLUMN_LOCAL_TIME))).getTime(),
                    cursor.getInt(cursor.getColumnIndex
                            (HistoryContract.HistoryColumns.COLUMN_VERSION)),
                    cursor.getInt(cursor.getColumnIndex
                            (HistoryContract.HistoryColumns.COLUMN_HISTORY_TYPE)),
                    cursor.getString(cursor.getColumnIndex
                            (HistoryContract.HistoryColumns.COLUMN_FILE_PATH)),
                    cursor.getString(cursor.getColumnIndex
                            (HistoryContract.HistoryColumns.COLUMN_JSON_TEXT)),
                    cursor.getString(cursor.getColumnIndex
                            (HistoryContract.HistoryColumns.COLUMN_RAW_VALUE)),
                    cursor.getString(cursor.getColumnIndex
                            (HistoryContract.HistoryColumns.COLUMN_DISPLAY_VALUE)),
                    cursor.getInt(cursor.getColumnIndex
                            (HistoryContract.HistoryColumns.COLUMN_FORMAT)),
                    cursor.getInt(cursor.getColumnIndex
                            (HistoryContract.HistoryColumns.COLUMN_VALUE_TYPE)));

            String typeName = ResultActions.getTypeNameOf(result, context);

            // The row label falls back in order: the content type name, then the format name from
            // COLUMN_FORMAT, then a generic unknown text.
            if (typeName == null || typeName.equals(""))
            {
                typeName = ResultActions.getFormatName(
                        cursor.getInt(cursor.getColumnIndex(HistoryContract.HistoryColumns.COLUMN_FORMAT)), context);
            }

            if (typeName == null || typeName.equals(""))
            {
                typeName = ResultActions.getUnknownText(context);
            }

            // The shown value falls back from the display value to the raw value when the first is
            // null or empty.
            String barcodeValue = cursor.getString(cursor
                    .getColumnIndex(HistoryContract.HistoryColumns.COLUMN_DISPLAY_VALUE));

            if (barcodeValue == null || barcodeValue.equals(""))
            {
                barcodeValue = cursor.getString(cursor
                        .getColumnIndex(HistoryContract.HistoryColumns.COLUMN_RAW_VALUE));
            }

            String dateTime = cursor.getString(cursor
                    .getColumnIndex(HistoryContract.HistoryColumns.COLUMN_LOCAL_TIME));
            // The stored local time is parsed the same way as above and reformatted for display.
            dateTime = ResultActions.formatDate(Timestamp.valueOf(dateTime)
                    .getTime());

            holder.typeView.setText(typeName);
            // Newlines become spaces so a multi-line value shows as a single line of text in the
            // row.
            holder.detailView
                    .setText(barcodeValue.replace('\n', ' '));

            // Holders are reused, so the icon is made visible on every bind before the switch
            // decides whether to hide it.
            holder.typeIcon.setVisibility(ImageView.VISIBLE);
            switch (cursor.getInt(cursor
                    .getColumnIndex(HistoryContract.HistoryColumns.COLUMN_HISTORY_TYPE))) {
                case 1:
                    holder.typeIcon
                            .setImageResource(R.drawable.ic_scan_black_24dp);
                    break;
                case 3:
                    holder.typeIcon
                            .setImageResource(R.drawable.ic_create_black_24dp);
                    break;
                case 2:
                    holder.typeIcon
                            .setImageResource(R.drawable.ic_image_black_24dp);
                    break;
                case 4:
                    holder.typeIcon
                            .setImageResource(R.drawable.ic_link_black_24dp);
                    break;
                // For unknown history types the icon is hidden; it is made visible again above.
                default:
                    holder.typeIcon.setVisibility(ImageView.GONE);
            }

            holder.timeView.setText(dateTime);

            // Highlight the selected item in two-pane mode
            if (twoPane && position == host.selectedPosition)
            {
                // The highlighted holder is remembered so a later row click can clear its
                // background.
                holder.row.setBackgroundColor(context.getResources().getColor(R.color.cardBgColor));
                selectedHolder = holder;
            }
            else
            {
                // Every other row is reset to transparent because a reused holder may still carry
                // an earlier highlight.
                holder.row.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }

            // One listener serves both the whole row and, when there is no specific action, the go
            // button.
            final View.OnClickListener rowClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    host.analytics.logSelectContent(AppLogger.EventType.SELECT_CONTENT, UiStrings.openBarcodeTitle, UiStrings.openBarcodeButtonId);

                    // un-highlight previous selection
                    if (selectedHolder != null && selectedHolder.row != null)
                    {
                        // Any exception while clearing the old highlight is ignored so the click
                        // still opens the item.
                        try {
                            selectedHolder.row.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    // highlight the newly clicked item immediately
                    holder.row.setBackgroundColor(context.getResources().getColor(R.color.cardBgColor));
                    // The clicked holder becomes the one to un-highlight on the next click.
                    selectedHolder = holder;

                    // Reads the holder's position at click time rather than the bind-time
                    // position, which can be out of date after the data changes.
                    openItem(holder.getAdapterPosition());
                }
            };

            // Each row shares its own result through a listener built for it.
            holder.shareButton.setOnClickListener(ResultActions.shareListener(result, context));

            // buildAction may give null, in which case the go button falls back to opening the
            // row.
            final ResultActions.ActionItem action = ResultActions.buildAction(result, context);
            if (action == null) {
                // No specific action: the button opens the item

                holder.goButton
                        .setImageResource(R.drawable.ic_launch_black_24dp);

                holder.goButton.setContentDescription(context.getString(R.string.open));
                holder.goButton.setOnClickListener(rowClickListener);
            }
            else {
                // The action supplies its icon, accessibility text and click behaviour together.
                holder.goButton.setImageResource(action.iconResId);
                holder.goButton.setContentDescription(context.getString(action.stringResId));
                holder.goButton.setOnClickListener(action.listener);
            }

            holder.deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    host.analytics.logSelectContent(AppLogger.EventType.SELECT_CONTENT, UiStrings.deleteBarcodeTitle, UiStrings.deleteButtonId);
                    // The row's id is appended to the content URI so only this entry is deleted.
                    Uri thisEntryUri = HistoryContract.HistoryColumns.CONTENT_URI.buildUpon()
                            .appendPath(Integer.toString(ID)).build();
                    // The returned count of deleted rows decides between reloading and showing an
                    // error snackbar.
                    int rows = context.getContentResolver().delete(thisEntryUri, null, null);
                    if (rows >= 1)
                    {

                        // Position at click time, compared with the selection to decide how the
                        // selection moves.
                        int position = holder.getAdapterPosition();

                        if (position == host.selectedPosition)
                        {
                            // The selected row itself was deleted, so the next load reopens
                            // whatever then sits at selectedPosition, clamped; e.g. selection 5 of
                            // 6 rows gives count 5, clamped to 4.
                            selectFirst = true;
                        } else {
                            // Deleting a row above the selection moves the selection up by one so
                            // the same item stays selected, e.g. selection 3 after deleting row 1
                            // becomes 2; rows below leave it unchanged.
                            selectFirst = false;
                            if (position < host.selectedPosition) {
                                // Keeps the selection from going below zero.
                                if (host.selectedPosition > 0) {
                                    host.selectedPosition--;
                                }
                            }
                        }

                        // Reloads through the shared loader id; the fresh cursor reaches
                        // onDataChanged, which applies the selectFirst choice made above.
                        LoaderManager.getInstance(host).restartLoader(HISTORY_LOADER, null, host);
                    } else
                    {
                        Snackbar.make(holder.deleteButton, R.string.oops_error,
                                Snackbar.LENGTH_LONG).show();
                    }
                }
            });

            // Tapping anywhere on the row opens it, like the go button with no action.
            holder.itemView.setOnClickListener(rowClickListener);
        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.scan_history_recycler, parent, false);
            // Every holder this adapter makes is a HistoryViewHolder, which onBindViewHolder
            // relies on for its cast.
            return new HistoryViewHolder(v);
        }

        /**
         * Runs on every non-null cursor from swapCursor; it updates the selection and count,
         * redraws, sets the empty or list views, opens the detail and restores scroll once.
         */
        public void onDataChanged()
        {
            int count = getItemCount();

            if (count > 0)
            {
                // Reset saved selected position when new items appeared
                if (host.lastItemCount != -1 && count > host.lastItemCount)
                {
                    // A load with more rows than last time moves the selection to the first row,
                    // e.g. 5 rows earlier and 6 now.
                    host.selectedPosition = 0;
                }
                // Only non-empty loads are stored, so a load with zero rows keeps the old count;
                // e.g. 4, then 0, then 5 still counts as growth from 4.
                host.lastItemCount = count;
            }

            // The list is told about the new data before any item is opened or scrolled to.
            notifyDataSetChanged();

            if (selectFirst)
            {
                if(count > 0)
                {
                    // Rows exist, so the empty message is hidden and the list is shown.
                    host.rootView.findViewById(R.id.barcode_noList).setVisibility(View.GONE);
                    host.rootView.findViewById(R.id.barcode_list).setVisibility(View.VISIBLE);

                    if (twoPane)
                    {
                        // Ensure the detail container is visible and selection is valid
                        host.rootView.findViewById(R.id.barcode_detail_container)
                                .setVisibility(View.VISIBLE);

                        // Keep the selection within bounds
                        if (host.selectedPosition >= count) {
                            // Clamps a selection past the end, e.g. 7 with 5 rows becomes 4.
                            host.selectedPosition = count - 1;
                        } else if (host.selectedPosition < 0) {
                            host.selectedPosition = 0;
                        }

                        // Opens the clamped selection in the detail pane, which also records it as
                        // selected again.
                        openItem(host.selectedPosition);
                    }
                }
                else
                {
                    // No rows: show the empty message and hide the list.
                    host.rootView.findViewById(R.id.barcode_noList).setVisibility(View.VISIBLE);
                    host.rootView.findViewById(R.id.barcode_list).setVisibility(View.GONE);
                    if (twoPane)
                    {
                        // An empty fragment replaces any stale detail before the container is
                        // hidden.
                        Fragment blankFragment = new Fragment();
                        host.getFragmentManager().beginTransaction()
                                .replace(R.id.barcode_detail_container, blankFragment)
                                .commit();

                        host.rootView.findViewById(R.id.barcode_detail_container)
                                .setVisibility(View.GONE);
                    }
                }
            }
            else
            {
                // One load skipped the view toggling and reopening after a delete of a
                // non-selected row; later loads behave normally again.
                selectFirst = true;
            }

            // ---- restore saved scroll position on first data load ----
            // Deferred via post() on the attached RecyclerView.
            if (!initialScrollDone && count > 0)
            {
                // Set once per adapter, so reloads from onResume or deletes do not pull the list
                // back to the saved position.
                initialScrollDone = true;
                int targetPos    = host.firstVisiblePosition;
                int targetOffset = host.firstVisibleOffset;
                if (targetPos >= count)
                {
                    // Clamps a saved position past the end, e.g. 12 with 8 rows becomes 7.
                    targetPos    = count - 1;
                }
                else if (targetPos < 0)
                {
                    targetPos = 0;
                }
                // Position 0 with offset 0 is already the top, so no scroll is scheduled.
                if (targetPos == 0 && targetOffset == 0)
                {
                    // already at top - nothing to do
                }
                else
                {
                    // Copied into finals so the posted Runnable can use them.
                    final LinearLayoutManager layout = host.layoutManager;
                    final int finalPos    = targetPos;
                    final int finalOffset = targetOffset;
                    // With no attached RecyclerView there is nothing to post to, and the restore
                    // is skipped.
                    if (attachedRecyclerView != null)
                    {
                        // Posting runs the scroll after the current call returns, once the list
                        // has been handed the new data.
                        attachedRecyclerView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (layout != null)
                                {
                                    // A zero offset only needs the row made visible; otherwise the
                                    // exact offset is reapplied.
                                    if (finalOffset != 0)
                                        layout.scrollToPositionWithOffset(finalPos, finalOffset);
                                    else
                                        layout.scrollToPosition(finalPos);
                                }
                            }
                        });
                    }
                }
            }
        }

        /**
         * Returns false when the cursor given is the one already held, true after a swap.
         */
        public boolean swapCursor(Cursor newCursor)
        {
            Cursor oldCursor = this.cursor;
            // The same cursor is left as it is and not closed.
            if (oldCursor == newCursor)
            {
                return false;
            }

            this.cursor = newCursor;

            // A null cursor, passed from onLoaderReset, skips onDataChanged, so the empty-list
            // views and the saved scroll state are left untouched. getItemCount then reports 0,
            // and the list is told so.
            if (newCursor != null)
            {
                // A non-null cursor goes through onDataChanged, which also notifies the list.
                onDataChanged();
            }
            else
            {
                notifyDataSetChanged();
            }

            if (oldCursor != null)
            {
                // The old cursor is closed only after the new one is installed and the list
                // notified, so binding never reads a closed cursor.
                oldCursor.close();
            }

            return true;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView)
        {
            super.onAttachedToRecyclerView(recyclerView);
            // Keep a reference so onDataChanged() can schedule a post() for scroll restore.
            attachedRecyclerView = recyclerView;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // The cast holds because onCreateViewHolder only creates HistoryViewHolder instances.
            bindRow((HistoryViewHolder) holder, position);
        }

        // ---------- ViewHolder ----------
        class HistoryViewHolder extends RecyclerView.ViewHolder
        {
            final RelativeLayout row;
            final TextView typeView;
            final TextView detailView;
            final ImageView typeIcon;
            final TextView timeView;
            final ImageView shareButton;
            final ImageView goButton;
            final ImageView deleteButton;

            HistoryViewHolder(View view)
            {
                super(view);
                // Views are looked up once when the holder is made and reused on every bind.
                row          = view.findViewById(R.id.rL_sHRLayout);
                typeView     = view.findViewById(R.id.tV_sHRType);
                detailView   = view.findViewById(R.id.tV_sHRDetail);
                typeIcon     = view.findViewById(R.id.btn_sHRHistoryType);
                timeView     = view.findViewById(R.id.tV_sHRTime);
                shareButton  = view.findViewById(R.id.btn_sHRShare);
                goButton     = view.findViewById(R.id.btn_sHRGo);
                deleteButton = view.findViewById(R.id.btn_sHRDelete);
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    public class DividerItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * Asks the theme for its listDivider drawable.
         */
        private final int[] ATTRS = new int[]{android.R.attr.listDivider};

        public static final int HORIZONTAL = LinearLayout.HORIZONTAL;

        public static final int VERTICAL = LinearLayout.VERTICAL;

        private Drawable divider;

        private int orientation;

        public DividerItemDecoration(Context context, int orientation) {
            // Reads the divider from the theme, releases the TypedArray, then checks the
            // orientation.
            final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
            divider = styledAttributes.getDrawable(0);
            // A TypedArray must be recycled once read.
            styledAttributes.recycle();
            setOrientation(orientation);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Reserves space under each item for the divider in vertical lists, or to its right in
            // horizontal ones, so the divider does not cover content.
            if (orientation == VERTICAL) {
                outRect.set(0, 0, 0, divider.getIntrinsicHeight());
            } else {
                outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
            }
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Drawn after the items, so the divider appears on top of them.
            if (orientation == VERTICAL) {
                drawVertical(c, parent);
            } else {
                drawHorizontal(c, parent);
            }

        }

        /**
         * Each divider spans the list's width inside its padding and sits just under a child's
         * bottom margin.
         */
        public void drawVertical(Canvas c, RecyclerView parent) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params =
                        (RecyclerView.LayoutParams) child.getLayoutParams();
                // E.g. a child bottom of 200, a margin of 0 and a 1-pixel divider gives bounds
                // from 200 to 201.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }

        public void drawHorizontal(Canvas c, RecyclerView parent) {
            // The horizontal form spans the list's height inside its padding and sits just after
            // each child's right margin.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params =
                        (RecyclerView.LayoutParams) child.getLayoutParams();
                final int left = child.getRight() + params.rightMargin;
                final int right = left + divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }

        public void setOrientation(int orientation) {
            // Only the two LinearLayout orientations are accepted; any other value throws.
            if (orientation != HORIZONTAL && orientation != VERTICAL) {
                throw new IllegalArgumentException("invalid orientation");
            }
            this.orientation = orientation;
        }
    }
}
