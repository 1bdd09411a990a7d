/*
 * Applies cached typefaces to text views, keyed by an integer font type; only type 1, loaded once
 * when the class initializes, is present, and the overloads without a font type use type 1.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;

public class FontUtils {

  /**
   * Filled by an instance initializer when the class loads, so lookups of any key other than 1
   * return null and take the error path.
   */
  private static final SparseArray<Typeface> fontCache = new SparseArray<Typeface>() {
    {
      put(1, ResourceUtil.getFontProductSansRegular());
    }
  };

  public static void setFontType(TextView textview) {
    setFontType(textview, 1);
  }

  public static void setFontType(TextView textview, int fontType) {
    if (textview == null) {
      return;
    }
    Typeface typeface = fontCache.get(fontType);
    if (typeface == null){
      Logger.error(new Exception("unsupported font type"));
    } else {
      textview.setTypeface(typeface);
    }
  }

  public static void setFontTypes(View rootView, int[] ids) {
    setFontTypes(rootView, ids, 1);
  }

  public static void setFontTypes(View rootView, int[] ids, int fontType) {
    if (rootView == null) {
      return;
    }
    Typeface typeface = fontCache.get(fontType);
    if (typeface == null){
      Logger.error(new Exception("unsupported font type"));
    } else {
      // Every id must resolve to a TextView under rootView, because the cast and call have no null
      // check.
      for (int id : ids) {
        ((TextView) rootView.findViewById(id)).setTypeface(typeface);
      }
    }
  }

}
