/*
 * Represents a closed span of positions with both ends included, and orders spans by start and
 * then by end so they sort left to right.
 */
package kd.data.idi.ahocorasick.interval;

/**
 * 区间：起止位置均包含在内
 */
public class Interval implements Intervalable {

    private final int start;

    private final int end;

    public Interval(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public int getEnd() {
        return end;
    }

    /**
     * 区间长度，起止位置相同时为 1
     */
    @Override
    public int size() {
        // For example, start 3 and end 5 gives 5 - 3 + 1 = 3.
        return end - start + 1;
    }

    /**
     * 先按起始位置、再按结束位置排序
     */
    @Override
    public int compareTo(Object o) {
        // An argument that is not an Intervalable throws ClassCastException here.
        Intervalable other = (Intervalable) o;
        int comparison = Integer.compare(start, other.getStart());
        return comparison != 0 ? comparison : Integer.compare(end, other.getEnd());
    }
}
