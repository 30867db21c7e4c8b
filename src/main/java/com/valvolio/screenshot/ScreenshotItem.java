/*
 * Holds one screenshot's name, size text and date. It is serializable, and its natural order sorts
 * the most recent date first.
 */
package com.valvolio.screenshot;

import java.io.Serializable;
import java.util.Date;

public class ScreenshotItem implements Serializable, Comparable {

  private String name;
  private String size;
  private Date date;

  public int compareTo(Object obj) {
    // The argument is cast, so a non-ScreenshotItem throws ClassCastException.
    return compareByDate((ScreenshotItem) obj);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getSize() {
    return size;
  }

  public void setSize(String size) {
    this.size = size;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public int compareByDate(ScreenshotItem object) {
    // Compares the other item's date to this one's, reversing the natural order so later dates
    // sort first. A null date on either side throws NullPointerException.
    return object.date.compareTo(date);
  }

}
