package app.items;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FileAttachment;
import com.gardafen.members.sdk.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import app.api.FileExtensions;
import app.rows.ListItem;
import app.screens.ListScreen;
import app.ui.TdLog;

/**
 * A file attachment as a list row: its title is the file's name. A tap writes the file's content to
 * the downloads folder and opens it with the app that views its type.
 */
public class FileAttachmentItemController extends ListItem {
    public final FileAttachment attachment;

    public FileAttachmentItemController(FileAttachment attachment, ListScreen adapter) {
        super(attachment.getFilename(), null, attachment.getRawData(), adapter);
        this.attachment = attachment;
    }

    @Override
    public View createRow(MainActivity activity, ListScreen adapter, int position) {
        View row = super.createRow(activity, adapter, position);
        row.setOnClickListener(v -> open(activity));
        return row;
    }

    /** Writes the attachment to its file and starts a view intent for it. */
    public void open(MainActivity activity) {
        try {
            File file = FileUtils.getFile(activity, attachment.getFilename());
            FileUtils.writeBase64ToFile(attachment.getBase64Content(), file);
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            FileExtensions.FileExtension type = FileExtensions.FileExtension.forExtension(attachment.getExtension());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, type != null ? type.mimeType : "*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (IOException | IllegalArgumentException | ActivityNotFoundException e) {
            TdLog.error(this, e.getMessage());
        }
    }
}
