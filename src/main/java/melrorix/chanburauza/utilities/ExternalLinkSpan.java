/*
 * A URL span that shows a confirmation dialog when tapped, with the URL as its message, and opens
 * the link through the inherited URLSpan click only if the user presses the open button. It keeps
 * the last dialog it showed, so a second tap while that dialog is still up does not open another
 * one.
 */
package melrorix.chanburauza.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.style.URLSpan;
import android.view.View;

import melrorix.chanburauza.R;

/**
 * Класс гиперссылки с подтверждением.
 */
public class ExternalLinkSpan extends URLSpan {
  /**
   * The dialog from the latest tap; it stays null until the first click.
   */
  private AlertDialog dialog;

  public ExternalLinkSpan(String url) {
    super(url);
  }

  /**
   * Открытие ссылки.
   * @param view view.
   */
  private void openLinkDirectly(View view) {
    super.onClick(view);
  }

  @Override
  public void onClick(View view) {
    final Context context = view.getContext();

    if (this.dialog == null || !this.dialog.isShowing()) {
      // Подтверждение открытия ссылки.
      final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());

      alertDialogBuilder.setTitle(context.getString(R.string.open_external_link));
      alertDialogBuilder.setMessage(getURL());

      // The open button calls the inherited URLSpan click, which launches the URL. Cancel gets a
      // null listener, so it only dismisses the dialog.
      alertDialogBuilder.setPositiveButton(context.getString(R.string.action_open), (DialogInterface dialogInterface, int i) -> openLinkDirectly(view));
      alertDialogBuilder.setNegativeButton(view.getContext().getString(R.string.action_cancel), null);

      this.dialog = alertDialogBuilder.show();
    }
  }
}
