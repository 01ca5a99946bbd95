/*
 * Holds a first and last name, optionally split from one full-name string.
 */
package swipe.android.titanHst.data;

import org.apache.commons.lang3.StringUtils;

public class TitanUserName {
  public String firstName;
  public String lastName;

  public TitanUserName(String firstName, String lastName) {
    this.firstName = firstName;
    this.lastName = lastName;
  }

  /**
   * Splits on single spaces and keeps only the first and last parts: "A B C" gives A and C, one
   * part leaves lastName empty, and null, empty or all-space input leaves both empty.
   */
  public TitanUserName(String fullName) {
    this.firstName = "";
    this.lastName = "";

    if (StringUtils.isEmpty(fullName)) {
      return;
    }

    String[] nameParts = fullName.split(" ");
    if (nameParts.length == 0) {
      return;
    }

    if (nameParts.length == 1) {
      this.firstName = nameParts[0];
      return;
    }

    this.firstName = nameParts[0];
    this.lastName = nameParts[nameParts.length - 1];
  }
}
