/*
 * Holds one node of the keyword automaton. Trie grows the tree through addState, links nodes with
 * setFailure and merges keywords with addEmit, while subclasses decide how transitions are stored.
 * Only the depth-0 node refers to itself as rootState, which lets a subclass make the root accept
 * every character.
 */
package kd.data.idi.ahocorasick.trie;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * AC自动机的状态：深度、转移、失败指针及在此结束的关键词。
 * 根状态（深度 0）缺少转移时回到自身，其余状态缺少转移时返回 null。
 */
public abstract class State {

    /** 状态深度，即从根到此的字符数 */
    protected final int depth;

    /** 仅根状态指向自身，其余为 null */
    protected final State rootState;

    /**
     * Created lazily on the first addEmit. Because it is a TreeSet, keywords stay unique and in
     * dictionary order, and that is the order parseText uses for hits that end at the same
     * position.
     */
    private Set<String> emits;

    private State failure;

    public State() {
        this(0);
    }

    public State(int depth) {
        this.depth = depth;
        this.rootState = depth == 0 ? this : null;
    }

    public abstract State nextState(Character character);

    public abstract State nextStateIgnoreRootState(Character character);

    public abstract State addState(Character character);

    public abstract Collection<State> getStates();

    public abstract Collection<Character> getTransitions();

    public void addEmit(String keyword) {
        if (emits == null) {
            emits = new TreeSet<>();
        }
        emits.add(keyword);
    }

    public void addEmit(Collection<String> keywords) {
        for (String keyword : keywords) {
            addEmit(keyword);
        }
    }

    /**
     * 在此状态结束的关键词（含沿失败指针合并来的后缀关键词）
     */
    public Collection<String> emit() {
        // Returns the live set rather than a copy, or an immutable empty list when nothing has
        // been added.
        return emits == null ? Collections.<String>emptyList() : emits;
    }

    public State failure() {
        return failure;
    }

    public void setFailure(State failState) {
        this.failure = failState;
    }
}
