/*
 * Caches the thumbnail, file name and file size views of an item layout so an adapter can fill
 * them without repeated lookups; it attaches no listeners.
 */
package melrorix.chanburauza.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import melrorix.chanburauza.R;

public class FileHolder extends RecyclerView.ViewHolder {

  public SimpleDraweeView thumbnailView;
  public TextView filenameText;
  public TextView filesizeText;

  public FileHolder(View itemView) {
    super(itemView);
    thumbnailView = (SimpleDraweeView) itemView.findViewById(R.id.image_view);
    filenameText = (TextView) itemView.findViewById(R.id.text_view_filename);
    filesizeText = (TextView) itemView.findViewById(R.id.text_view_filesize);
  }
}
