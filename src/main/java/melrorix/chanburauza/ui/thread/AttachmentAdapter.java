package melrorix.chanburauza.ui.thread;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import melrorix.chanburauza.R;
import melrorix.chanburauza.model.Attachment;
import melrorix.chanburauza.viewholders.FileHolder;

/**
 * The files attached to a post, at most max of them. Each row shows the file's thumbnail, name
 * and size.
 */
public class AttachmentAdapter extends RecyclerView.Adapter<FileHolder> {

    private final int max;
    private List<Attachment> items = new ArrayList<>();

    public AttachmentAdapter(int max) {
        this.max = max;
    }

    public List<Attachment> getItems() {
        return items;
    }

    /**
     * Once max files are attached, a new one takes the place of the last, so a single-file form
     * swaps its file.
     */
    public void addItem(Attachment attachment) {
        if (items.size() >= max && !items.isEmpty()) {
            removeAt(items.size() - 1);
        }
        items.add(attachment);
        notifyItemInserted(items.size() - 1);
    }

    public void removeAt(int position) {
        // A swipe can report NO_POSITION (-1) while the row is being laid out.
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    // A null list, e.g. nothing saved in the state bundle, leaves the adapter empty.
    public void setItems(ArrayList<Attachment> attachments) {
        items = attachments != null ? attachments : new ArrayList<Attachment>();
        notifyDataSetChanged();
    }

    public int size() {
        return items.size();
    }

    public int getCount() {
        return size();
    }

    @Override
    public int getItemCount() {
        return size();
    }

    @Override
    public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_attachment, parent, false);
        return new FileHolder(v);
    }

    @Override
    public void onBindViewHolder(FileHolder holder, int position) {
        Attachment attachment = items.get(position);
        holder.thumbnailView.setImageURI(Uri.parse(attachment.getUri()));
        holder.filenameText.setText(attachment.getName());
        holder.filesizeText.setText(attachment.getSize());
    }
}
