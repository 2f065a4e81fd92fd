/*
 * Connects the view fields of StatisticDialogActivity to the views in its layout that have the
 * matching ids, and clears those fields again. ButterKnife.bind(activity) finds this class from
 * the activity's class name and calls bind. For each field, bind first looks the view up through
 * the Finder and then casts it to the field's declared type before storing it. unbind writes null
 * into each field that bind set, so bind must run before any field is read, and no field may be
 * used after unbind.
 */
package ru.drarira.vksecrets.view.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.makeramen.RoundedImageView;

import ru.drarira.vksecrets.R;

/**
 * The bound T lets bind and unbind write the package-private fields of StatisticDialogActivity, or
 * of a subclass, directly with no reflection.
 */
public class StatisticDialogActivity$$ViewBinder<T extends StatisticDialogActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * source is the object the Finder searches, and for an activity it is the activity itself. The
   * lookups run in field order. The first id that is missing stops binding with an exception, so
   * the fields before it stay set and the rest keep their old values.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup. It only carries the found view from findRequiredView
    // to castView.
    View view;
    // The quoted text is used only in the exception message when the id is not found, so it has to
    // name the field it describes.
    view = finder.findRequiredView(source, R.id.mainCounterTV, "field 'mainCounterTV'");
    // castView casts to the type of the target field, TextView here. If the layout holds a
    // different view class under this id, binding fails with an exception that names this field.
    target.mainCounterTV = finder.castView(view, R.id.mainCounterTV, "field 'mainCounterTV'");
    view = finder.findRequiredView(source, R.id.avatarIV, "field 'avatarIV'");
    // avatarIV and avatarIV2 are RoundedImageView fields, so the views under these ids must be
    // that class or a subclass for the cast to succeed.
    target.avatarIV = finder.castView(view, R.id.avatarIV, "field 'avatarIV'");
    view = finder.findRequiredView(source, R.id.firstNameTV, "field 'firstNameTV'");
    target.firstNameTV = finder.castView(view, R.id.firstNameTV, "field 'firstNameTV'");
    view = finder.findRequiredView(source, R.id.lastNameTV, "field 'lastNameTV'");
    target.lastNameTV = finder.castView(view, R.id.lastNameTV, "field 'lastNameTV'");
    view = finder.findRequiredView(source, R.id.firstNameTV2, "field 'firstNameTV2'");
    target.firstNameTV2 = finder.castView(view, R.id.firstNameTV2, "field 'firstNameTV2'");
    view = finder.findRequiredView(source, R.id.lastNameTV2, "field 'lastNameTV2'");
    target.lastNameTV2 = finder.castView(view, R.id.lastNameTV2, "field 'lastNameTV2'");
    view = finder.findRequiredView(source, R.id.avatarIV2, "field 'avatarIV2'");
    target.avatarIV2 = finder.castView(view, R.id.avatarIV2, "field 'avatarIV2'");
    view = finder.findRequiredView(source, R.id.messageStatLeftTV, "field 'messageStatLeftTV'");
    target.messageStatLeftTV = finder.castView(view, R.id.messageStatLeftTV, "field 'messageStatLeftTV'");
    view = finder.findRequiredView(source, R.id.messageStatCenterTV, "field 'messageStatCenterTV'");
    target.messageStatCenterTV = finder.castView(view, R.id.messageStatCenterTV, "field 'messageStatCenterTV'");
    view = finder.findRequiredView(source, R.id.messageStatRightTV, "field 'messageStatRightTV'");
    target.messageStatRightTV = finder.castView(view, R.id.messageStatRightTV, "field 'messageStatRightTV'");
    view = finder.findRequiredView(source, R.id.messageStatLL, "field 'messageStatLL'");
    // messageStatLL, wordStatLL and wordUniqStatLL are bound as LinearLayout. They are the bars
    // whose width the activity later sets from a percentage.
    target.messageStatLL = finder.castView(view, R.id.messageStatLL, "field 'messageStatLL'");
    view = finder.findRequiredView(source, R.id.wordStatLeftTV, "field 'wordStatLeftTV'");
    target.wordStatLeftTV = finder.castView(view, R.id.wordStatLeftTV, "field 'wordStatLeftTV'");
    view = finder.findRequiredView(source, R.id.wordStatCenterTV, "field 'wordStatCenterTV'");
    target.wordStatCenterTV = finder.castView(view, R.id.wordStatCenterTV, "field 'wordStatCenterTV'");
    view = finder.findRequiredView(source, R.id.wordStatRightTV, "field 'wordStatRightTV'");
    target.wordStatRightTV = finder.castView(view, R.id.wordStatRightTV, "field 'wordStatRightTV'");
    view = finder.findRequiredView(source, R.id.wordStatLL, "field 'wordStatLL'");
    target.wordStatLL = finder.castView(view, R.id.wordStatLL, "field 'wordStatLL'");
    view = finder.findRequiredView(source, R.id.wordUniqStatLeftTV, "field 'wordUniqStatLeftTV'");
    target.wordUniqStatLeftTV = finder.castView(view, R.id.wordUniqStatLeftTV, "field 'wordUniqStatLeftTV'");
    view = finder.findRequiredView(source, R.id.wordUniqStatCenterTV, "field 'wordUniqStatCenterTV'");
    target.wordUniqStatCenterTV = finder.castView(view, R.id.wordUniqStatCenterTV, "field 'wordUniqStatCenterTV'");
    view = finder.findRequiredView(source, R.id.wordUniqStatRightTV, "field 'wordUniqStatRightTV'");
    target.wordUniqStatRightTV = finder.castView(view, R.id.wordUniqStatRightTV, "field 'wordUniqStatRightTV'");
    view = finder.findRequiredView(source, R.id.wordUniqStatLL, "field 'wordUniqStatLL'");
    target.wordUniqStatLL = finder.castView(view, R.id.wordUniqStatLL, "field 'wordUniqStatLL'");
    view = finder.findRequiredView(source, R.id.averageWordsTV, "field 'averageWordsTV'");
    target.averageWordsTV = finder.castView(view, R.id.averageWordsTV, "field 'averageWordsTV'");
    view = finder.findRequiredView(source, R.id.averageWordsTV2, "field 'averageWordsTV2'");
    target.averageWordsTV2 = finder.castView(view, R.id.averageWordsTV2, "field 'averageWordsTV2'");
    view = finder.findRequiredView(source, R.id.photoTV, "field 'photoTV'");
    target.photoTV = finder.castView(view, R.id.photoTV, "field 'photoTV'");
    view = finder.findRequiredView(source, R.id.videoTV, "field 'videoTV'");
    target.videoTV = finder.castView(view, R.id.videoTV, "field 'videoTV'");
    view = finder.findRequiredView(source, R.id.photoTV2, "field 'photoTV2'");
    target.photoTV2 = finder.castView(view, R.id.photoTV2, "field 'photoTV2'");
    view = finder.findRequiredView(source, R.id.videoTV2, "field 'videoTV2'");
    target.videoTV2 = finder.castView(view, R.id.videoTV2, "field 'videoTV2'");
    view = finder.findRequiredView(source, R.id.giftsTV, "field 'giftsTV'");
    target.giftsTV = finder.castView(view, R.id.giftsTV, "field 'giftsTV'");
    view = finder.findRequiredView(source, R.id.docsTV, "field 'docsTV'");
    target.docsTV = finder.castView(view, R.id.docsTV, "field 'docsTV'");
    view = finder.findRequiredView(source, R.id.giftsTV2, "field 'giftsTV2'");
    target.giftsTV2 = finder.castView(view, R.id.giftsTV2, "field 'giftsTV2'");
    view = finder.findRequiredView(source, R.id.docsTV2, "field 'docsTV2'");
    target.docsTV2 = finder.castView(view, R.id.docsTV2, "field 'docsTV2'");
    view = finder.findRequiredView(source, R.id.audioTV, "field 'audioTV'");
    target.audioTV = finder.castView(view, R.id.audioTV, "field 'audioTV'");
    view = finder.findRequiredView(source, R.id.linkTV, "field 'linkTV'");
    target.linkTV = finder.castView(view, R.id.linkTV, "field 'linkTV'");
    view = finder.findRequiredView(source, R.id.audioTV2, "field 'audioTV2'");
    target.audioTV2 = finder.castView(view, R.id.audioTV2, "field 'audioTV2'");
    view = finder.findRequiredView(source, R.id.linkTV2, "field 'linkTV2'");
    target.linkTV2 = finder.castView(view, R.id.linkTV2, "field 'linkTV2'");
    view = finder.findRequiredView(source, R.id.stickerTV, "field 'stickerTV'");
    target.stickerTV = finder.castView(view, R.id.stickerTV, "field 'stickerTV'");
    view = finder.findRequiredView(source, R.id.albumsTV, "field 'albumsTV'");
    target.albumsTV = finder.castView(view, R.id.albumsTV, "field 'albumsTV'");
    view = finder.findRequiredView(source, R.id.stickerTV2, "field 'stickerTV2'");
    target.stickerTV2 = finder.castView(view, R.id.stickerTV2, "field 'stickerTV2'");
    view = finder.findRequiredView(source, R.id.albumsTV2, "field 'albumsTV2'");
    target.albumsTV2 = finder.castView(view, R.id.albumsTV2, "field 'albumsTV2'");
    // wordsTV and wordsTV2 come last, so a missing id earlier in the list leaves both of them
    // unset.
    view = finder.findRequiredView(source, R.id.wordsTV, "field 'wordsTV'");
    target.wordsTV = finder.castView(view, R.id.wordsTV, "field 'wordsTV'");
    view = finder.findRequiredView(source, R.id.wordsTV2, "field 'wordsTV2'");
    target.wordsTV2 = finder.castView(view, R.id.wordsTV2, "field 'wordsTV2'");
  }

  /**
   * Releases the references to the views by setting each field bound above to null, in the same
   * order. The views themselves are not touched. Code that reads these fields afterwards gets
   * null.
   */
  @Override public void unbind(T target) {
    target.mainCounterTV = null;
    target.avatarIV = null;
    target.firstNameTV = null;
    target.lastNameTV = null;
    target.firstNameTV2 = null;
    target.lastNameTV2 = null;
    target.avatarIV2 = null;
    target.messageStatLeftTV = null;
    target.messageStatCenterTV = null;
    target.messageStatRightTV = null;
    target.messageStatLL = null;
    target.wordStatLeftTV = null;
    target.wordStatCenterTV = null;
    target.wordStatRightTV = null;
    target.wordStatLL = null;
    target.wordUniqStatLeftTV = null;
    target.wordUniqStatCenterTV = null;
    target.wordUniqStatRightTV = null;
    target.wordUniqStatLL = null;
    target.averageWordsTV = null;
    target.averageWordsTV2 = null;
    target.photoTV = null;
    target.videoTV = null;
    target.photoTV2 = null;
    target.videoTV2 = null;
    target.giftsTV = null;
    target.docsTV = null;
    target.giftsTV2 = null;
    target.docsTV2 = null;
    target.audioTV = null;
    target.linkTV = null;
    target.audioTV2 = null;
    target.linkTV2 = null;
    target.stickerTV = null;
    target.albumsTV = null;
    target.stickerTV2 = null;
    target.albumsTV2 = null;
    target.wordsTV = null;
    target.wordsTV2 = null;
  }
}
