package com.obroren.web.secsan;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * This utility class specifies common static methods for AWT Graphical User
 * Interface
 */
public class AwtUtil {
  // Default GridBagConstrains, used to supply default values
  private static GridBagConstraints defaultConstraints =
      new GridBagConstraints();
  /**
   * Captured once from a fresh GridBagConstraints, so insets are zero, anchor is CENTER and
   * padding is 0. Later assignments to the shared instance's fields do not change these copies.
   */
  private static final Insets defaultInsets = defaultConstraints.insets;
  private static final int defaultAnchor = defaultConstraints.anchor;
  private static final int defaultIpadx = defaultConstraints.ipadx;
  private static final int defaultIpady = defaultConstraints.ipady;

  /*
   * Resets the shared GridBagConstraints instance to default values and
   * returns it
   */
  public static GridBagConstraints getDefaultGC() {
    // Insets, ipadx and ipady are not reset here, so the returned instance keeps whatever the last
    // getGBConstraints call set for them.
    defaultConstraints.gridx = 0;
    defaultConstraints.gridy = 0;
    defaultConstraints.weightx = 1.0;
    defaultConstraints.weighty = 1.0;
    defaultConstraints.anchor = GridBagConstraints.CENTER;
    defaultConstraints.gridwidth = 1;
    defaultConstraints.gridheight = 1;
    defaultConstraints.fill = GridBagConstraints.BOTH;
    return defaultConstraints;
  }

  /*
   * Returns the shared GridBagConstraints instance filled with the given
   * values, using the default insets, anchor and padding
   */
  public static GridBagConstraints getGBConstraints(int gridx, int gridy, double weightx,
      double weighty, int gridwidth, int gridheight, boolean horizontal, boolean vertical) {
    // Every overload fills and returns the same static instance, so a caller must hand it to
    // Container.add before the next call. GridBagLayout keeps its own clone of the constraints it
    // receives.
    return getGBConstraints(gridx, gridy, weightx, weighty, gridwidth, gridheight,
        defaultInsets, horizontal, vertical);
  }

  public static GridBagConstraints getGBConstraints(int gridx, int gridy, double weightx,
      double weighty, int gridwidth, int gridheight, Insets insets, boolean horizontal,
      boolean vertical) {
    return getGBConstraints(gridx, gridy, weightx, weighty, gridwidth, gridheight,
        insets, defaultAnchor, horizontal, vertical);
  }

  public static GridBagConstraints getGBConstraints(int gridx, int gridy, double weightx,
      double weighty, int gridwidth, int gridheight, Insets insets, int anchor,
      boolean horizontal, boolean vertical) {
    return getGBConstraints(gridx, gridy, weightx, weighty, gridwidth, gridheight,
        defaultIpadx, defaultIpady, insets, anchor, horizontal, vertical);
  }

  /*
   * Returns the shared GridBagConstraints instance filled with the given
   * values; the fill is derived from the horizontal and vertical flags
   */
  public static GridBagConstraints getGBConstraints(int gridx, int gridy, double weightx,
      double weighty, int gridwidth, int gridheight, int ipadx, int ipady,
      Insets insets, int anchor, boolean horizontal, boolean vertical) {
    GridBagConstraints defaultGC = getDefaultGC();
    defaultGC.gridx = gridx;
    defaultGC.gridy = gridy;
    defaultGC.weightx = weightx;
    defaultGC.weighty = weighty;
    defaultGC.gridwidth = gridwidth;
    defaultGC.gridheight = gridheight;
    defaultGC.ipadx = ipadx;
    defaultGC.ipady = ipady;
    defaultGC.insets = insets;
    defaultGC.anchor = anchor;
    // For example, horizontal true and vertical false gives HORIZONTAL, and both false gives NONE.
    if (horizontal && vertical)
      defaultGC.fill = GridBagConstraints.BOTH;
    else if (horizontal)
      defaultGC.fill = GridBagConstraints.HORIZONTAL;
    else if (vertical)
      defaultGC.fill = GridBagConstraints.VERTICAL;
    else
      defaultGC.fill = GridBagConstraints.NONE;
    return defaultGC;
  }

  /**
   * This method returns a Frame that is the containing parent of the given
   * component or, if the component has no parent of type Frame, null.
   */
  public static Frame getParentFrame(Component component) {
    // A null component yields null, and a component that is itself a Frame is returned as is.
    Component tempComponent = component;
    while (tempComponent != null && (!(tempComponent instanceof Frame)))
      tempComponent = tempComponent.getParent();
    return (Frame) tempComponent;
  } // getParentFrame
} // AwtUtil
