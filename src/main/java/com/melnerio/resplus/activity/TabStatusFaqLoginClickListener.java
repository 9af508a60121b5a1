/*
 * A status-tab dialog button parses the url_faq_login string into a URI and starts an ACTION_VIEW
 * activity for it. Unlike the start-tab listener, it changes no dialog flag.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.melnerio.resplus.R;

final class TabStatusFaqLoginClickListener
    implements android.content.DialogInterface.OnClickListener
{

  final TabStatusActivity activity;

  TabStatusFaqLoginClickListener(TabStatusActivity activity1)
  {
    activity = activity1;
  }

  public final void onClick(DialogInterface dialoginterface, int i)
  {
    Uri uri = Uri.parse(activity.getString(R.string.url_faq_login));
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    activity.startActivity(intent);
  }
}
