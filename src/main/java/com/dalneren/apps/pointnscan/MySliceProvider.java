/*
 * Serves two Android slices, chosen by the path of the slice URI: one opens the app's scan screen
 * and the other its create screen. onMapIntentToUri turns an incoming intent into a content URI,
 * and onBindSlice then matches that URI's path, so both methods must agree on the "/scan" and
 * "/create" paths. Each slice is a single row whose tap starts MainActivity with a view intent
 * carrying a matching web URI.
 */
package com.dalneren.apps.pointnscan;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.graphics.drawable.IconCompat;
import androidx.slice.Slice;
import androidx.slice.SliceProvider;
import androidx.slice.builders.ListBuilder;
import androidx.slice.builders.SliceAction;

import com.dalneren.apps.pointnscan.ui.MainActivity;

public class MySliceProvider extends SliceProvider {

    @Override
    public Slice onBindSlice(Uri sliceUri) {
        // Returns null, as for an unknown path, when the provider has no context yet.
        Context context = getContext();
        if (context == null) {
            return null;
        }

        // From Android 12 every PendingIntent must state its mutability, so FLAG_MUTABLE is set
        // there; older versions get no flags.
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        }

        // Both branches use request code 0, but their intents carry different data URIs, so the
        // system keeps two separate PendingIntents instead of reusing one.
        if ("/scan".equals(sliceUri.getPath())) {
            SliceAction primaryAction = SliceAction.create(
                    PendingIntent.getActivity(getContext(), 0,
                            new Intent(context, MainActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .setAction(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("https://apps.vendor.example/pointnscan/scan")),
                            flags),
                    IconCompat.createWithResource(context, R.drawable.ic_scan_white_24dp),
                    ListBuilder.ICON_IMAGE,
                    context.getString(R.string.open_app));

            // INFINITY marks the slice content as never going stale, so the host need not rebind
            // it to refresh.
            return new ListBuilder(context, sliceUri, ListBuilder.INFINITY)
                    .addRow(new ListBuilder.RowBuilder(sliceUri)
                            .setTitleItem(IconCompat.createWithResource(context, R.mipmap.ic_launcher), ListBuilder.LARGE_IMAGE)
                            .setTitle(context.getString(R.string.scan_qr_barcode_etc))
                            .setSubtitle(context.getString(R.string.with_flash_to_torch_app))
                            .setPrimaryAction(primaryAction))
                    .build();
        }

        if ("/create".equals(sliceUri.getPath())) {
            SliceAction primaryAction = SliceAction.create(
                    PendingIntent.getActivity(getContext(), 0,
                            new Intent(context, MainActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .setAction(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("https://apps.vendor.example/pointnscan/create")),
                            flags),
                    IconCompat.createWithResource(context, R.drawable.ic_create_white_24dp),
                    ListBuilder.ICON_IMAGE,
                    context.getString(R.string.open_app));

            // Unlike the scan row, this title image is the create icon at icon size, not the
            // launcher icon at large size.
            return new ListBuilder(context, sliceUri, ListBuilder.INFINITY)
                    .addRow(new ListBuilder.RowBuilder(sliceUri)
                            .setTitleItem(IconCompat.createWithResource(context, R.drawable.ic_create_white_24dp), ListBuilder.ICON_IMAGE)
                            .setTitle(context.getString(R.string.create_qr_barcode_etc))
                            .setSubtitle(context.getString(R.string.with_flash_to_torch_app))
                            .setPrimaryAction(primaryAction))
                    .build();
        }

        // Any other path yields no slice.
        return null;
    }

    @Override
    public Uri onMapIntentToUri(Intent intent) {
        Uri.Builder uriBuilder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT);
        // A null intent gives a URI with only the content scheme, which matches no slice.
        if (intent == null) return uriBuilder.build();

        Uri data = intent.getData();
        if (data != null && data.getPath() != null) {
            // replace removes every occurrence of the prefix string, not only a leading one.
            String path = data.getPath().replace("/pointnscan/slices", "");
            uriBuilder = uriBuilder.path(path);
        }

        Context context = getContext();
        if (context != null) {
            uriBuilder = uriBuilder.authority(context.getPackageName());
        }
        return uriBuilder.build();
    }

    @Override
    public boolean onCreateSliceProvider() {
        // Returning true reports that the provider loaded; nothing needs setting up here.
        return true;
    }

    @Override
    public void onSlicePinned(Uri sliceUri) { /* empty */ }

    @Override
    public void onSliceUnpinned(Uri sliceUri) { /* empty */ }
}
