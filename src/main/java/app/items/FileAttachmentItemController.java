package app.items;

import com.gardafen.members.sdk.data.FileAttachment;

import app.rows.ListItem;
import app.screens.ListScreen;

/** A file attachment as a list row: its title is the file's name. */
public class FileAttachmentItemController extends ListItem {
    public final FileAttachment attachment;

    public FileAttachmentItemController(FileAttachment attachment, ListScreen adapter) {
        super(attachment.getFilename(), null, attachment.getRawData(), adapter);
        this.attachment = attachment;
    }
}
