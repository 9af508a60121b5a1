/*
 * Lets a start-tab dialog button reset the FAQ dialog flag and pass the login FAQ address to
 * whichever app views it.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.melnerio.resplus.R;

final class TabStartFaqLoginClickListener
    implements android.content.DialogInterface.OnClickListener
{

  final TabStartActivity activity;

  TabStartFaqLoginClickListener(TabStartActivity activity)
  {
    this.activity = activity;
  }

  /**
   * Clears faqDialogShown, then opens the url_faq_login string as a URI through an ACTION_VIEW
   * intent.
   */
  public final void onClick(DialogInterface dialog, int which)
  {
    activity.faqDialogShown = false;
    Uri uri = Uri.parse(activity.getString(R.string.url_faq_login));
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // startActivity throws ActivityNotFoundException when no app handles a VIEW intent for this
    // URI, and nothing here catches it.
    activity.startActivity(intent);
  }
}
