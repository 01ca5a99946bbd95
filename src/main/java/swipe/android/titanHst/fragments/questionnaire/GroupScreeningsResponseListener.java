/*
 * Keeps the values given at construction until an API response arrives. It then passes them
 * unchanged to GroupScreeningsFragment.refreshGroupUserScreenings, with the response status and
 * JSON object added after them.
 */
package swipe.android.titanHst.fragments.questionnaire;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import swipe.android.titanHst.api.TitanApi;
import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanIdentifier;

public final class GroupScreeningsResponseListener implements TitanApi.TitanResponseListener {
  public final GroupScreeningsFragment fragment;
  public final Map map;
  public final TitanIdentifier identifier;
  public final TitanCore core;
  public final List list;
  public final List otherList;
  public final List thirdList;
  public final Map map1;

  public GroupScreeningsResponseListener(GroupScreeningsFragment fragment, Map map,
      TitanIdentifier identifier,
      TitanCore core, List list, List otherList, List thirdList, Map map1) {
    super();
    this.fragment = fragment;
    this.map = map;
    this.identifier = identifier;
    this.core = core;
    this.list = list;
    this.otherList = otherList;
    this.thirdList = thirdList;
    this.map1 = map1;
  }

  @Override
  public final void responseCompleted(boolean status, JSONObject responseObj) {
    // Arguments go through in constructor order, so this order must stay in step with
    // refreshGroupUserScreenings. A false status is handed on like any other, with no handling
    // here.
    fragment.refreshGroupUserScreenings(map, identifier, core, list, otherList, thirdList, map1,
        status, responseObj);
  }
}
