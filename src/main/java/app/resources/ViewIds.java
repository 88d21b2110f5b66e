/*
 * Collects the layout view ids used across the activities as plain int constants, so callers
 * outside the generated resource class reference them in one place; no field adds any logic.
 */
package app.resources;

import com.valsara.healthcard.R;

/**
 * View ids looked up by the activities; each is the matching R.id value.
 */
public final class ViewIds {

    /**
     * These copy R.id at compile time, so a view id renamed or removed in a layout breaks
     * compilation here rather than at lookup.
     */
    public static final int adView = R.id.adView;

    public static final int remove_ad = R.id.remove_ad;

    public static final int userList = R.id.userList;

    public static final int topicList = R.id.topicList;

    public static final int dataList = R.id.dataList;

    public static final int emptyList = R.id.emptyList;

    public static final int sex = R.id.sex;

    public static final int lastName = R.id.lastName;

    public static final int firstName = R.id.firstName;

    public static final int birthDay = R.id.birthDay;

    public static final int topicName = R.id.topicName;

    public static final int paramName = R.id.paramName;

    public static final int paramIcon = R.id.paramIcon;

    public static final int measureGraph = R.id.measureGraph;

    public static final int eventGraph = R.id.eventGraph;

    public static final int graphView = R.id.graphView;
}
