/*
 * Binds MediaActivity's mediaWV field to the required view with id mediaWV, and sets the field
 * back to null on unbind.
 */
package ru.drarira.vksecrets.view.activity;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import ru.drarira.vksecrets.R;

public class MediaActivity$$ViewBinder<T extends MediaActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.mediaWV, "field 'mediaWV'");
    target.mediaWV = finder.castView(view, R.id.mediaWV, "field 'mediaWV'");
  }

  @Override public void unbind(T target) {
    target.mediaWV = null;
  }
}
