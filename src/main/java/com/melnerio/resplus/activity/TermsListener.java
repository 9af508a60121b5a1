/*
 * Dialog button listener for TabStatusActivity: on a click of whatever button it is attached to,
 * it parses the url_terms string resource and starts an ACTION_VIEW activity for it from that
 * activity.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.melnerio.resplus.R;

final class TermsListener
    implements android.content.DialogInterface.OnClickListener
{

  final TabStatusActivity activity;

  TermsListener(TabStatusActivity activity1)
  {
    activity = activity1;
  }

  /**
   * Opens the url_terms string as a URI through ACTION_VIEW.
   */
  public final void onClick(DialogInterface dialoginterface, int i)
  {
    Uri uri = Uri.parse(activity.getString(R.string.url_terms));
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    activity.startActivity(intent);
  }
}
