/*
 * Single-method callback that receives a Dialog together with a list of Board objects.
 */
package melrorix.chanburauza.utilities.e;

import android.app.Dialog;

import java.util.List;

import melrorix.chanburauza.model.Board;

public interface DialogListCallback {
    void onSelected(Dialog dialog, List<Board> boards);
}
