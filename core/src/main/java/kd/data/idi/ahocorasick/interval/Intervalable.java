/*
 * Contract for ordered intervals: start and end positions plus size.
 */
package kd.data.idi.ahocorasick.interval;

public interface Intervalable extends Comparable {
    int getStart();

    int getEnd();

    int size();
}
