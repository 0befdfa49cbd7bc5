/*
 * Stores transitions in a TreeMap keyed by character, so children are visited in character order
 * while failure links are built. The root turns a missing transition into itself.
 */
package kd.data.idi.ahocorasick.trie;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * 任意字符（含中文）的状态，转移按字符存放；AsciiState 只容得下 0-255 的字符
 */
public class UnicodeState extends State {

    private final Map<Character, State> success = new TreeMap<>();

    public UnicodeState() {
        super();
    }

    public UnicodeState(int depth) {
        super(depth);
    }

    @Override
    public State nextState(Character character) {
        State nextState = success.get(character);
        // 根状态缺少转移时回到自身，匹配从头开始
        if (nextState == null && rootState != null) {
            nextState = rootState;
        }
        return nextState;
    }

    @Override
    public State nextStateIgnoreRootState(Character character) {
        return success.get(character);
    }

    @Override
    public State addState(Character character) {
        // Uses the raw lookup on purpose. At the root, nextState would return the root itself for
        // an unseen character, and then no child would ever be created.
        State nextState = nextStateIgnoreRootState(character);
        if (nextState == null) {
            nextState = new UnicodeState(this.depth + 1);
            success.put(character, nextState);
        }
        return nextState;
    }

    @Override
    public Collection<State> getStates() {
        // These are views backed by the map, not copies, so later additions to this state show up
        // through them.
        return success.values();
    }

    @Override
    public Collection<Character> getTransitions() {
        return success.keySet();
    }
}
