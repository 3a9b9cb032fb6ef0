package com.priraro.config.common;

import java.util.Comparator;

/**
 * A comparator that compares the relative "rank" of two implementations of a Pico
 * component.
 * <p>
 * When a Pico service registers itself as a SystemProvider it can specify a rank attribute.
 * This comparator orders Pico classes based on that attribute. The higher the rank, the higher
 * the class would appear in order, unless the comparator is inverse.
 * </p>
 *
 */
public class SystemProviderRankingComparator implements Comparator<Class<?>> {

    private PicoProviderHelper helper = new PicoProviderHelper();
    private final boolean inverse;

    public SystemProviderRankingComparator() {
        inverse = false;
    }

    public SystemProviderRankingComparator(boolean inverse) {
        this.inverse = inverse;
    }

    /**
     * Compares the rank of the two classes.
     *
     * @param o1 one class.
     * @param o2 another class.
     * @return the difference between the two rankings; negative if the first class ranks
     * higher (or lower, when inverse), zero if the rankings are equal.
     */
    @Override
    public int compare(Class<?> o1, Class<?> o2) {
        // Not inverse: rank2 - rank1 puts higher ranks first. Ranks 5 and 2 give -3, so rank 5
        // sorts first. The result is only correctly signed while the two ranks differ by less than
        // 2^31.
        int result;
        int rank1 = helper.serviceRankingOf(o1);
        int rank2 = helper.serviceRankingOf(o2);

        if (inverse) {
            result = rank1 - rank2;
        } else {
            result = rank2 - rank1;
        }

        return result;
    }
}
