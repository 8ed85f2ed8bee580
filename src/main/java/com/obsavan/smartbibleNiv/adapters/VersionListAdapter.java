/*
 * Lists every version returned by BibleDatabaseHelper.getAllVersions, read once in the
 * constructor. Each row shows the title, the description and the short code with an installed or
 * not-installed suffix. The uninstall button appears only for a version that is installed and is
 * not the current reading version in AppPrefs. Clicking it uninstalls through the helper, marks
 * the in-memory VersionInfo as packed and rebinds that row, which hides the button and flips the
 * suffix.
 */
package com.obsavan.smartbibleNiv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.smartbibleNiv.R;
import com.obsavan.smartbibleNiv.model.VersionInfo;
import com.obsavan.smartbibleNiv.preferences.AppPrefs;
import com.obsavan.smartbibleNiv.providers.BibleDatabaseHelper;

import java.util.List;

/**
 * The Bible versions with their state; an installed version other than the one being read can be
 * uninstalled.
 */
public class VersionListAdapter extends RecyclerView.Adapter<VersionListAdapter.VersionViewHolder> {

    private final Context context;
    /**
     * One helper for the adapter's whole life, used both to load the list and to uninstall.
     */
    private final BibleDatabaseHelper database;
    /**
     * Never re-queried, so the in-memory pack flag is what keeps rows in step after an uninstall.
     */
    private final List<VersionInfo> versions;

    static class VersionViewHolder extends RecyclerView.ViewHolder {
        final TextView title, code, description;
        final Button uninstall;

        VersionViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.vtitle);
            code = itemView.findViewById(R.id.vcode);
            description = itemView.findViewById(R.id.vdescription);
            uninstall = itemView.findViewById(R.id.vuninstall);
        }
    }

    public VersionListAdapter(Context context) {
        this.context = context;
        database = new BibleDatabaseHelper(context);
        versions = database.getAllVersions();
    }

    @NonNull
    @Override
    public VersionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VersionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.version_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VersionViewHolder holder, int position) {
        VersionInfo version = versions.get(position);
        // For an installed version whose code is NIV, the label reads "NIV - Installed".
        String code = version.getVersion_short_code();
        holder.title.setText(version.getVersion_title());
        holder.description.setText(version.getVersion_description());
        // ispacked() means the version is not installed.
        holder.code.setText(code + (version.ispacked() ? " - Not installed" : " - Installed"));
        // The current version is read from preferences on every bind, so the version being read
        // never offers uninstall.
        boolean removable = !version.ispacked() && !code.equals(new AppPrefs(context).getCurVersion());
        holder.uninstall.setVisibility(removable ? View.VISIBLE : View.GONE);
        // Each bind replaces the listener, so a reused holder always acts on the version it now
        // shows.
        holder.uninstall.setOnClickListener(v -> {
            database.uninstallVersion(code);
            // Marks the cached entry as not installed, so the rebind below hides the button
            // without reloading the list.
            version.pack(true);
            // The holder's current position is used because it may differ from the one it was
            // bound at.
            notifyItemChanged(holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return versions.size();
    }
}
