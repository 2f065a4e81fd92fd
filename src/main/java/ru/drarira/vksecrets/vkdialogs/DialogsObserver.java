package ru.drarira.vksecrets.vkdialogs;

import java.util.List;
import java.util.Map;

/**
 * Told each time Dialogs has loaded the dialog list again (also after a failed load, with the list
 * it still has). Called on the main thread.
 */
public interface DialogsObserver {
    void objectModified(List<Map<String, Object>> dialogList);
}
