package ru.drarira.vksecrets.restutils.analytic;

import java.util.List;
import java.util.Map;

/**
 * A long analysis over VK (likes, comments, hidden friends, clearing...) started by run and
 * reported through the listener. setStop(true) makes it stop at its next step.
 */
public interface IAnalyticManager {

    /**
     * @param id the VK user the analysis is about ("" where the manager works on the signed-in
     *           user)
     */
    void run(OnAnalyticListener onAnalyticListener, String id);

    boolean isStop();

    void setStop(boolean stop);

    /**
     * The rows found, for managers that collect them; may be null for the others.
     */
    List<Map<String, Object>> getResult();
}
