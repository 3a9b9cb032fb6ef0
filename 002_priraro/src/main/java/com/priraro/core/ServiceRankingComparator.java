package com.priraro.core;

import java.util.Comparator;

/**
 * Compares {@link Registration}s based on their service ranking, highest ranking first unless inverse.
 */
public class ServiceRankingComparator implements Comparator<Registration> {
  private final boolean inverse;

  public ServiceRankingComparator() {
    inverse = false;
  }

  public ServiceRankingComparator(boolean inverse) {
    this.inverse = inverse;
  }

  @Override
  public int compare(Registration r1, Registration r2) {
    // A null registration counts as ranking 5. Without inverse, higher rankings sort first, e.g.
    // 10 before 3.
    int v1 = null == r1 ? 5 : r1.getServiceRanking();
    int v2 = null == r2 ? 5 : r2.getServiceRanking();

    int val = inverse ? v1 - v2 : v2 - v1;

    return val;
  }
}
