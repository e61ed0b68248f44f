/*
 * A search field that shows its left compound drawable, captured from the layout attributes at
 * construction, only while the text is empty.
 */
package com.belneza.connect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

public class ContactSearchEditText extends EditText {

  private boolean mMagnifyingGlassShown;
  private Drawable mMagnifyingGlass;

  public ContactSearchEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    mMagnifyingGlassShown = true;
    mMagnifyingGlass = getCompoundDrawables()[0];
  }

  @Override
  public boolean onPreDraw() {
    boolean textEmpty = TextUtils.isEmpty(getText());
    if (mMagnifyingGlassShown != textEmpty) {
      mMagnifyingGlassShown = textEmpty;
      if (textEmpty)
        setCompoundDrawables(mMagnifyingGlass, null, null, null);
      else
        setCompoundDrawables(null, null, null, null);
      // Returning false cancels this draw pass, so the view is drawn again with the changed
      // drawable.
      return false;
    }
    return super.onPreDraw();
  }

}
