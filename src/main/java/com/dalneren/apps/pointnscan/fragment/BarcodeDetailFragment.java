/*
 * Shows a scrolling list of scan results passed in the fragment arguments, one card each with its
 * label, action chips, detail section, a picture and, for saved results, when it was scanned.
 * Pictures come one of two ways: if the arguments carry a shared image file, it is decoded and
 * each card gets a crop around its result's bounds; otherwise a card with its own image URI goes
 * through withStoragePermission, loads that URI, and a tap opens the full image in a viewer.
 * Loading and cropping run in AsyncTasks that report back through BitmapCallback, and each
 * ImageView's tag ties a finished load to the result still shown. Scroll position and permission
 * state survive recreation through the saved-instance Bundle, and the adapter restores the scroll
 * once after its items are set.
 */
package com.dalneren.apps.pointnscan.fragment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalneren.apps.pointnscan.R;

import app.activity.AppLogger;
import app.activity.PermissionRequester;
import app.activity.ResultActions;
import app.activity.ScanResult;
import app.activity.SessionInfoKeys;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;

public class BarcodeDetailFragment extends Fragment {
    private static String LOG_TAG = "BarcodeDetailFragment";
    /**
     * Handed to the adapter as is; stays null when "abl" is missing, which leaves the list empty.
     */
    private ArrayList<ScanResult> barcodeList;
    private BarcodeAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Package-private so the adapter can read it when restoring scroll.
     */
    LinearLayoutManager layoutManager;
    private View rootView;
    // Scroll position
    private int firstVisiblePosition = 0;
    /**
     * Pixel offset of the first visible card's top from the list's padded top, zero or negative
     * once a card is partly scrolled off.
     */
    private int firstVisibleOffset = 0;

    /**
     * Set when a viewer launch starts and cleared on failure or in onResume, so repeated taps
     * launch only one activity.
     */
    private boolean imageOpenInProgress = false;
    private String imagePath = null;
    private PermissionRequester permissionHelper;
    /**
     * Together with permissionGranted and permissionPending this gives the state of the single
     * storage request: not asked, asked and waiting, or answered.
     */
    private boolean hasRequestedPermission;
    private boolean permissionGranted;
    private boolean permissionPending;
    /**
     * Callbacks waiting for the answer; the list is replaced each time a new request starts.
     */
    private ArrayList<PermissionRequester.PermissionCallback> pendingCallbacks;
    private AppLogger errorLogger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read without a null check, so the fragment must be created with an
        // arguments Bundle.
        if (getArguments().containsKey("abl")) {
            barcodeList = getArguments().getParcelableArrayList("abl");
        }
        imagePath = null;
        // When "ab2" holds a file path, every card crops that shared image. Otherwise each card
        // falls back to its own image path (filePath).
        if (getArguments().containsKey("ab2")) {
            imagePath = getArguments().getString("ab2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.barcode_detail, container, false);
        // Created before the list is built, because image callbacks in the adapter log failures
        // through fragment.errorLogger.
        errorLogger = new AppLogger(LOG_TAG, this.getContext());

        if (savedInstanceState != null) {
            firstVisiblePosition = savedInstanceState.getInt(SessionInfoKeys.KEY_SCROLL_POSITION);
            firstVisibleOffset = savedInstanceState.getInt(SessionInfoKeys.KEY_SCROLL_OFFSET);
            // A request still open when the state was saved has no callback in this instance, so
            // it is asked again.
            hasRequestedPermission = savedInstanceState.getBoolean(SessionInfoKeys.KEY_PERMISSION_REQUESTED)
                    && !savedInstanceState.getBoolean(SessionInfoKeys.KEY_PERMISSION_PENDING);
            permissionGranted = savedInstanceState.getBoolean(SessionInfoKeys.KEY_PERMISSION_GRANTED);
            // This may come back true while hasRequestedPermission is false; the next
            // withStoragePermission call then takes the request branch and sets it again.
            permissionPending = savedInstanceState.getBoolean(SessionInfoKeys.KEY_PERMISSION_PENDING);
        } else {
            firstVisiblePosition = 0;
            firstVisibleOffset = 0;
            hasRequestedPermission = false;
            permissionGranted = false;
            permissionPending = false;
        }
        // A viewer launched by an earlier instance no longer blocks opening images.
        imageOpenInProgress = false;
        // Built for this fragment so its results arrive through onRequestPermissionsResult below.
        permissionHelper = new PermissionRequester(this);
        // Queued callbacks are not saved; a request that was still pending is asked again (above).
        pendingCallbacks = new ArrayList<>();

        recyclerView = rootView.findViewById(R.id.barcode_detail_list);
        layoutManager = new LinearLayoutManager(this.getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new BarcodeAdapter(this);
        recyclerView.setAdapter(adapter);
        // Adds half a card margin above the first card and below the last.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view,
                                       RecyclerView parent, RecyclerView.State state) {
                // A view being removed reports NO_POSITION (-1), which matches neither check
                // unless the adapter is empty.
                final int itemPosition = parent.getChildAdapterPosition(view);
                RecyclerView.Adapter recyclerAdapter = parent.getAdapter();
                if (recyclerAdapter == null) {
                    return;
                }

                if (itemPosition == 0) {
                    outRect.top = (int)getResources().getDimension(R.dimen.card_material_half_margin);
                }

                if (itemPosition == (recyclerAdapter.getItemCount() - 1)) {
                    outRect.bottom = (int)getResources().getDimension(R.dimen.card_material_half_margin);
                }
            }
        });
        // Must follow setAdapter, which runs onAttachedToRecyclerView and gives the adapter the
        // RecyclerView it posts the scroll restore to; the scroll fields are already restored
        // above.
        adapter.setItems(barcodeList);
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            // Without this forwarding a storage request would stay pending and its queued
            // callbacks would never run.
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // openImage leaves the flag set after a successful launch; returning from the viewer
        // clears it so the next tap works.
        imageOpenInProgress = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Gives NO_POSITION (-1) when no card is shown; restoreScrollPosition turns a negative
        // position into 0.
        firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        // This is the offset from the top of the fragment.
        View v = recyclerView.getChildAt(0);
        // For example, a first card whose top sits 40 px above the top padding gives -40, which
        // scrollToPositionWithOffset later applies to put it back in place.
        firstVisibleOffset = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());

        savedInstanceState.putInt(SessionInfoKeys.KEY_SCROLL_POSITION, firstVisiblePosition);
        savedInstanceState.putInt(SessionInfoKeys.KEY_SCROLL_OFFSET, firstVisibleOffset);
        savedInstanceState.putBoolean(SessionInfoKeys.KEY_PERMISSION_REQUESTED, hasRequestedPermission);
        savedInstanceState.putBoolean(SessionInfoKeys.KEY_PERMISSION_GRANTED, permissionGranted);
        savedInstanceState.putBoolean(SessionInfoKeys.KEY_PERMISSION_PENDING, permissionPending);
        super.onSaveInstanceState(savedInstanceState);
    }

    // Runs the callback once the storage permission result is known, requesting it on first use
    synchronized public void withStoragePermission(final PermissionRequester.PermissionCallback callback) {
        // Once asked, a callback is queued while the answer is pending and otherwise runs at once
        // with the stored answer.
        if (hasRequestedPermission) {
            if (permissionPending) {
                pendingCallbacks.add(callback);
            } else if (permissionGranted) {
                callback.onGranted();
            } else {
                callback.onDenied();
            }
        } else {
            // Marked requested and pending before asking, so calls arriving before the answer are
            // queued instead of asking again.
            hasRequestedPermission = true;
            permissionPending = true;
            pendingCallbacks = new ArrayList<>();
            pendingCallbacks.add(callback);
            int storageRequestIndex = permissionHelper.addSimpleRequest(337, Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionRequester.PermissionCallback() {
                @Override
                public void onDenied() {
                    // The outcome is stored before the queue runs, so a callback that calls
                    // withStoragePermission again gets the answer directly instead of being
                    // queued.
                    permissionGranted = false;
                    permissionPending = false;
                    for (PermissionRequester.PermissionCallback pendingCallback : pendingCallbacks) {
                        pendingCallback.onDenied();
                    }
                }

                @Override
                public void onGranted() {
                    permissionGranted = true;
                    permissionPending = false;
                    for (PermissionRequester.PermissionCallback pendingCallback : pendingCallbacks) {
                        pendingCallback.onGranted();
                    }
                }
            });
            // addSimpleRequest returns the request's index; the result for code 337 is routed back
            // to the callback above by onRequestPermissionsResult.
            permissionHelper.runRequest(storageRequestIndex);
        }
    }

    private void openImage(final String path) {
        try {
            // Ignores taps while a launch is under way.
            if (imageOpenInProgress) {
                return;
            }
            imageOpenInProgress = true;
            // An empty path clears the flag so a later tap can still open an image.
            if (path == null || path.equals("")) {
                imageOpenInProgress = false;
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Whatever the stored file is, the path is parsed as a URI and typed as JPEG; the
                // read grant lets the viewer open a content URI it could not read by itself.
                intent.setDataAndType(Uri.parse(path), "image/jpeg");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // On success the flag stays set until onResume; only a missing viewer clears
                    // it here.
                    safedk_Fragment_startActivity_d519b2d71bdac81b1d20f350086c68e6(this,intent);
                } catch (ActivityNotFoundException activityNotFoundExceptionIgnored) {
                    imageOpenInProgress = false;
                }
            } catch (Exception ex) {
                errorLogger.logError(ex);
                imageOpenInProgress = false;
            }
        } catch (Exception ex) {
            imageOpenInProgress = false;
            errorLogger.logError(ex);
        }
    }

    /**
     * Items are an untyped ArrayList cast to ScanResult in bindItem, so the list must hold only
     * ScanResult objects.
     */
    public static class BarcodeAdapter extends RecyclerView.Adapter {

        class BarcodeViewHolder extends RecyclerView.ViewHolder {
            final TextView displayText;
            final LinearLayout runtimeDataLayout;
            final ImageView imageView;
            final TextView timeView;

            BarcodeViewHolder(View itemView) {
                super(itemView);
                displayText = itemView.findViewById(R.id.tV_bDRDisplayText);
                runtimeDataLayout = itemView.findViewById(R.id.lL_runtimeData);
                imageView = itemView.findViewById(R.id.iV_bDRImage);
                timeView = itemView.findViewById(R.id.tV_bDRTime);
            }
        }

        private final BarcodeDetailFragment fragment;
        private ArrayList items;
        /**
         * Keeps the scroll restore to one time per adapter, so later refreshes do not jump the
         * list back.
         */
        private boolean scrollRestored = false;
        private RecyclerView recyclerView;
        private Context context;

        BarcodeAdapter(BarcodeDetailFragment fragment) {
            this.fragment = fragment;
            // Taken once here, so the adapter must be built while the fragment is attached; it is
            // used for the content resolver, strings and result actions.
            context = this.fragment.getContext();
        }

        public void bindItem(final BarcodeDetailFragment.BarcodeAdapter.BarcodeViewHolder holder, int position) {
            final ScanResult result = (ScanResult)items.get(position);

            // A recycled holder may have hidden its label for an earlier result, so a label shows
            // it again.
            if (result.label == null || result.label.equals("")) {
                holder.displayText.setVisibility(View.GONE);
            } else {
                holder.displayText.setText(result.label);
                holder.displayText.setVisibility(View.VISIBLE);
            }

            ResultActions.addActionChips(result, holder.runtimeDataLayout, context);
            ResultActions.addDetailSection(result, holder.runtimeDataLayout, context);

            // A recycled holder drops the image and click of the result it showed before. The tag
            // marks the result it shows now, so a load still running for the old one is ignored.
            holder.imageView.setTag(result);
            holder.imageView.setImageDrawable(null);
            holder.imageView.setVisibility(View.GONE);
            holder.imageView.setOnClickListener(null);

            // A shared image takes precedence: the card's own filePath is then not loaded and no
            // storage permission is asked.
            if (fragment.imagePath != null && !fragment.imagePath.equals("")) {
                BitmapCallback callback = new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        try {
                            // A result without bounds has nothing to crop, so its image stays
                            // hidden.
                            if (bitmap == null || result.bounds == null) {
                                return;
                            }
                            BitmapCropTask task = new BitmapCropTask(bitmap, result.bounds, new BitmapCallback() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap) {
                                    // The tag is checked only after the crop, so decoding and
                                    // cropping still run for a card since rebound to another
                                    // result.
                                    if (holder.imageView.getTag() != result) {
                                        return;
                                    }
                                    holder.imageView.setImageBitmap(bitmap);
                                    holder.imageView.setVisibility(View.VISIBLE);
                                }
                            });
                            task.execute();
                        } catch (Exception ex) {
                            fragment.errorLogger.logError(ex);
                        }
                    }
                };
                // Each card decodes the shared file itself; no decoded bitmap is kept between
                // cards.
                FileBitmapLoadTask task = new FileBitmapLoadTask(fragment.imagePath, callback);
                task.execute();
            } else if (result.filePath != null && !result.filePath.equals("")) {
                // Loading starts only from the granted callback.
                fragment.withStoragePermission(new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onGranted() {

                        BitmapCallback callback = new BitmapCallback() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap) {
                                try {
                                    // Drops the bitmap if decoding failed or the holder now shows
                                    // another result.
                                    if (bitmap == null || holder.imageView.getTag() != result) {
                                        return;
                                    }
                                    holder.imageView.setImageBitmap(bitmap);
                                    holder.imageView.setVisibility(View.VISIBLE);
                                    holder.imageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Goes through withStoragePermission again, which
                                            // answers from the stored outcome once the first
                                            // request has finished.
                                            fragment.withStoragePermission(new PermissionRequester.PermissionCallback() {
                                                @Override
                                                public void onGranted() {
                                                    fragment.openImage(result.filePath);
                                                }
                                            });
                                        }
                                    });
                                } catch (Exception ex) {
                                    fragment.errorLogger.logError(ex);
                                }
                            }
                        };

                        // filePath is read as a URI string through the content resolver, not as a
                        // plain file path.
                        UriBitmapLoadTask task = new UriBitmapLoadTask(result.filePath, context, callback);
                        task.execute();
                    }
                });
            }

            // The date text is built from recordId; when getScanSourceName gives null the card
            // shows the date alone, and unsaved results hide the view so a recycled holder keeps
            // no old time.
            if (result.isSaved()) {
                String time;
                String date = ResultActions.formatDate(result.recordId);
                String source = ResultActions.getScanSourceName(result.source, context);
                if (source != null) {
                    time = context.getString(R.string.bDRT_scanned_on_date, source, date);
                } else {
                    time = date;
                }
                holder.timeView.setText(time);
                holder.timeView.setVisibility(View.VISIBLE);
            } else {
                holder.timeView.setVisibility(View.GONE);
            }
        }

        @Override
        public BarcodeDetailFragment.BarcodeAdapter.BarcodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.barcode_detail_recycler, parent, false);
            return new BarcodeViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Null items count as an empty list.
            return items == null ? 0 : items.size();
        }

        /**
         * Always refreshes the list; the scroll is restored only the first time items are
         * non-empty.
         */
        public void restoreScrollPosition() {
            int count = getItemCount();
            this.notifyDataSetChanged();
            if (!scrollRestored && count > 0) {
                scrollRestored = true;
                // Clamps the saved position into the list: with 5 items a saved 7 becomes 4, a
                // saved -1 becomes 0, and a saved 2 stays 2.
                final int pos = fragment.firstVisiblePosition < count ? fragment.firstVisiblePosition >= 0 ? fragment.firstVisiblePosition : 0 : count - 1;
                final int offset = fragment.firstVisibleOffset;

                // The top of the list needs no scroll.
                if (pos == 0 && offset == 0) {
                    return;
                }
                final LinearLayoutManager layoutManager = fragment.layoutManager;
                if (recyclerView != null) {
                    // Posted so the scroll runs after the new items are laid out; if the adapter
                    // is not yet attached nothing scrolls, though scrollRestored is already set.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (layoutManager != null) {
                                if (offset != 0) {
                                    layoutManager.scrollToPositionWithOffset(pos, offset);
                                } else {
                                    layoutManager.scrollToPosition(pos);
                                }
                            }
                        }
                    });
                }
            }
        }

        public boolean setItems(ArrayList list) {
            // Compared by reference: the same list again returns false and does nothing even if
            // its contents changed; a different list, including null, replaces it and returns
            // true.
            if (items != list) {
                this.items = list;
                if (this.items != null) {
                    restoreScrollPosition();
                }
                return true;
            }

            return false;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            this.recyclerView = recyclerView;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // onCreateViewHolder only makes BarcodeViewHolder, so the cast holds.
            bindItem((BarcodeDetailFragment.BarcodeAdapter.BarcodeViewHolder)holder, position);
        }
    }

    /**
     * Decodes a file path off the main thread and hands the bitmap, or null for an empty path or a
     * decode error, to the callback in onPostExecute.
     */
    private static class FileBitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private String path;
        private BitmapCallback callback;

        public FileBitmapLoadTask(String path, BitmapCallback callback) {
            this.path = path;
            this.callback = callback;
        }

        protected Bitmap loadBitmap(Void... params) {
            Bitmap bitmap;
            if (path == null || path.equals("")) {
                bitmap = null;
            } else {
                try {
                    // decodeFile itself returns null for a file it cannot decode; the catch covers
                    // what it throws.
                    bitmap = BitmapFactory.decodeFile(path);
                } catch (Exception ex) {
                    bitmap = null;
                }
            }
            return bitmap;
        }

        protected void deliverResult(Bitmap result) {
            if (this.callback != null) {
                this.callback.onBitmapLoaded(result);
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            deliverResult(result);
        }
    }

    public static class UriBitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private String uriString;
        private ContentResolver contentResolver;
        private BitmapCallback callback;

        public UriBitmapLoadTask(String uri, Context context, BitmapCallback callback) {
            this.uriString = uri;
            // The resolver is taken on the constructing thread so the background work needs
            // nothing else from the context.
            this.contentResolver = context.getContentResolver();
            this.callback = callback;
        }

        protected Bitmap loadBitmap(Void... params) {
            Bitmap bitmap;
            if (uriString == null || uriString.equals("")) {
                bitmap = null;
            } else {
                try {
                    Uri uri = Uri.parse(uriString);
                    // ImageDecoder exists from API 28 (P); older releases use
                    // MediaStore.Images.Media.getBitmap. Any exception, such as a
                    // SecurityException, yields null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        ImageDecoder.Source source = ImageDecoder.createSource(contentResolver, uri);
                        bitmap = ImageDecoder.decodeBitmap(source);
                    } else {
                        bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri);
                    }
                } catch (Exception ex) {
                    bitmap = null;
                }
            }
            return bitmap;
        }

        protected void deliverResult(Bitmap result) {
            if (this.callback != null) {
                this.callback.onBitmapLoaded(result);
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            deliverResult(result);
        }
    }

    /**
     * Cuts the region around a result's bounds out of the decoded image, grown to a minimum size
     * and padded, off the main thread.
     */
    public static class BitmapCropTask extends AsyncTask<Void, Void, Bitmap> {
        private Bitmap source;
        private BitmapCallback callback;
        private Rect cropRect;

        public BitmapCropTask(Bitmap source, Rect bounds, BitmapCallback callback) {
            this.source = source;
            this.cropRect = bounds;
            this.callback = callback;
        }

        protected Bitmap cropBitmap(Void... params) {
            Bitmap result;
            if (source == null || cropRect == null) {
                result = null;
            } else {
                try {
                    int sourceWidth = source.getWidth();
                    int sourceHeight = source.getHeight();
                    // For a 1000 x 800 image the minimum crop is 100 x 80.
                    int minCropWidth = Math.round(sourceWidth / 10.0f); // at least 10% of the image's width
                    int minCropHeight = Math.round(sourceHeight / 10.0f); // at least 10% of the image's height
                    int left = cropRect.left;
                    int top = cropRect.top;

                    // Only the size takes abs; left and top come from the rectangle as given.
                    int width = Math.abs(cropRect.right - left);
                    int height = Math.abs(cropRect.bottom - cropRect.top);
                    // A too-small box grows evenly about its centre: width 20 against minimum 100
                    // grows round(80/2)=40 per side, so left 480 becomes 440 and width 100; an odd
                    // difference rounds the shift up.
                    if (width < minCropWidth) {
                        int widthGrowthPerSide = Math.round((minCropWidth - width) / 2.0f);
                        left -= widthGrowthPerSide;
                        width = minCropWidth;
                    }
                    if (height < minCropHeight) {
                        int heightGrowthPerSide = Math.round((minCropHeight - height) / 2.0f);
                        top -= heightGrowthPerSide;
                        height = minCropHeight;
                    }

                    // A fixed 50 source pixels on each side whatever the image size; continuing
                    // the example, left 440 becomes 390 and width 200.
                    int padding = 50;
                    left -= padding;
                    width += 2*padding;
                    top -= padding;
                    height += 2*padding;

                    // An edge past 0 is cut off and the lost part taken from the size: left -30
                    // with width 200 becomes left 0, width 170.
                    if (left < 0) {
                        width += left;
                        left = 0;
                    }
                    if (top < 0) {
                        height += top;
                        top = 0;
                    }

                    // Keep the crop inside the source bitmap
                    if (left + width > sourceWidth) {
                        width = sourceWidth - left;
                    }
                    if (top + height > sourceHeight) {
                        height = sourceHeight - top;
                    }


                    // createBitmap throws for a box left empty or outside the source, which the
                    // catch turns into a null result.
                    result = Bitmap.createBitmap(source, left, top, width, height);
                } catch (Exception ex) {
                    result = null;
                }
            }
            return result;
        }

        protected void deliverResult(Bitmap result) {
            if (this.callback != null) {
                this.callback.onBitmapLoaded(result);
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return cropBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            deliverResult(result);
        }
    }

    /**
     * Shared by all three tasks and called from onPostExecute on the main thread, with null when
     * loading or cropping failed.
     */
    public interface BitmapCallback {
        public void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Logs a fixed debug message through Logger, returns without launching when the intent is
     * null, and otherwise calls the fragment's startActivity, whose ActivityNotFoundException
     * reaches the catch in openImage.
     */
    public static void safedk_Fragment_startActivity_d519b2d71bdac81b1d20f350086c68e6(Fragment fragment, Intent intent){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");

        if (intent == null) {
            return;
        }
        fragment.startActivity( intent);
    }
}
