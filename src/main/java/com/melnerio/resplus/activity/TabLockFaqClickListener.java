/*
 * A dialog click listener that clears faqDialogShown and then starts an ACTION_VIEW intent for the
 * URL held in the url_faq_login string resource, launched from the TabLockActivity.
 */
package com.melnerio.resplus.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.melnerio.resplus.R;

final class TabLockFaqClickListener
  implements DialogInterface.OnClickListener
{
  final TabLockActivity tabLockActivity;

  TabLockFaqClickListener(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // The flag is cleared before the launch, so it is reset even if startActivity throws.
    this.tabLockActivity.faqDialogShown = false;
    Uri uri = Uri.parse(this.tabLockActivity.getString(R.string.url_faq_login));
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    this.tabLockActivity.startActivity(intent);
  }
}
