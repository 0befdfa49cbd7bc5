/*
 * A trie node whose children sit in a fixed 256-slot array indexed by character code, so each
 * transition is one array lookup. Lookups and inserts mask the character to its low 8 bits. Plain
 * lookups fall back to rootState when no child exists, which is how a missed transition sends
 * matching back to the root. Inserts use the lookup that skips that fallback.
 */
package kd.data.idi.ahocorasick.trie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AsciiState extends State {

    static final int SIZE = 256;

    /**
     * One slot per masked character code, and null where no transition exists. getStates and
     * getTransitions both read this array.
     */
    private State[] success = new State[SIZE];

    public AsciiState() {
        super();
    }

    public AsciiState(int depth) {
        super(depth);
    }

    @Override
    public State nextState(Character character) {
        return nextState(character, false);
    }

    @Override
    public State nextStateIgnoreRootState(Character character) {
        return nextState(character, true);
    }

    /**
     * The character is masked to its low 8 bits, so 'A' (65) reads slot 65. Without
     * ignoreRootState, a null slot returns rootState when it is set. It returns null only when
     * rootState is also null.
     */
    private State nextState(Character character, boolean ignoreRootState) {
        State nextState = success[(int) character & 0xFF];
        if (!ignoreRootState && nextState == null && rootState != null) {
            nextState = this.rootState;
        }
        return nextState;
    }

    @Override
    public State addState(Character character) {
        // An existing child is reused, so shared prefixes keep one subtree. The slot is masked as in
        // nextState.
        State nextState = nextStateIgnoreRootState(character);
        if (nextState == null) {
            nextState = new AsciiState(this.depth + 1);
            success[(int) character & 0xFF] = nextState;
        }
        return nextState;
    }

    /**
     * Children come out in ascending slot order, the same order getTransitions uses, so the two
     * lists line up index by index.
     */
    @Override
    public Collection<State> getStates() {
        List<State> stateList = new ArrayList<State>(SIZE);
        for (State state : success) {
            if (state != null) {
                stateList.add(state);
            }
        }
        return stateList;
    }

    /**
     * The slot index becomes the transition character, so a child in slot 97 is reported as 'a'.
     */
    @Override
    public Collection<Character> getTransitions() {
        List<Character> transitionList = new ArrayList<Character>(SIZE);
        int i = 0;
        for (State state : success) {
            if (state != null) {
                transitionList.add((char) i);
            }
            i++;
        }
        return transitionList;
    }


}
