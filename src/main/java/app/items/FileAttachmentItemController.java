package app.items;

import android.view.View;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FileAttachment;
import com.gardafen.members.sdk.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import app.api.FileExtensions;
import app.rows.ListItem;
import app.screens.RowAdapter;
import app.ui.TdLog;

/**
 * A file attachment as a list row: its title is the file's name. A tap writes the file's content to
 * the downloads folder and opens it with the app that views its type.
 */
public class FileAttachmentItemController extends ListItem {
    public final FileAttachment attachment;

    public FileAttachmentItemController(FileAttachment attachment, RowAdapter adapter) {
        super(attachment.getFilename(), null, attachment.getRawData(), adapter);
        this.attachment = attachment;
    }

    @Override
    public View createRow(MainActivity activity, RowAdapter adapter, int position) {
        View row = super.createRow(activity, adapter, position);
        row.setOnClickListener(v -> open(activity, adapter));
        return row;
    }

    /** Writes the attachment to its file and has the screen open it (FormController.openFile). */
    public void open(MainActivity activity, RowAdapter screen) {
        try {
            File file = FileUtils.getFile(activity, attachment.getFilename());
            FileUtils.writeBase64ToFile(attachment.getBase64Content(), file);
            FileExtensions.FileExtension type = FileExtensions.FileExtension.forExtension(attachment.getExtension());
            screen.openFile(new FileExtensions(file, type != null ? type.mimeType : "*/*"));
        } catch (IOException | IllegalArgumentException e) {
            TdLog.error(this, e.getMessage());
        }
    }
}
