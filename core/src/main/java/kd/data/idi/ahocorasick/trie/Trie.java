/*
 * Builds an Aho-Corasick automaton over keywords and scans text for every occurrence, overlapping
 * ones included. addKeyword grows the trie and clears failureStatesConstructed. parseText first
 * calls constructFailureStates, which rebuilds failure links and merged keywords breadth-first,
 * and then steps through the text with getState so that each character is read once.
 */
package kd.data.idi.ahocorasick.trie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * AC自动机：加入关键词后一次扫描文本，找出所有关键词的每次出现（含重叠）
 */
public class Trie {

    private final State rootState;

    private boolean failureStatesConstructed = false;

    /**
     * @param ascii true 时只支持 0-255 的字符（AsciiState），否则支持任意字符（UnicodeState）
     */
    public Trie(boolean ascii) {
        this.rootState = ascii ? new AsciiState() : new UnicodeState();
    }

    /**
     * 加入关键词，空词忽略
     */
    public void addKeyword(String keyword) {
        if (keyword == null || keyword.isEmpty()) {
            return;
        }
        State currentState = this.rootState;
        for (char character : keyword.toCharArray()) {
            currentState = currentState.addState(character);
        }
        // Adding the same keyword twice leaves a single entry, because emits is a set.
        currentState.addEmit(keyword);
        // 新词加入后失败指针需重建
        failureStatesConstructed = false;
    }

    /**
     * 扫描文本，按结束位置先后返回每次命中；同一位置结束的多个关键词按字典序
     */
    public Collection<Emit> parseText(String text) {
        constructFailureStates();
        List<Emit> collectedEmits = new ArrayList<>();
        State currentState = this.rootState;
        for (int position = 0; position < text.length(); position++) {
            currentState = getState(currentState, text.charAt(position));
            for (String keyword : currentState.emit()) {
                // The start is position - length + 1. For keyword "bc" in "abcd", the hit ends at
                // position 2 and starts at 1. Positions are char indices, so a character outside
                // the BMP counts as two.
                collectedEmits.add(new Emit(position - keyword.length() + 1, position, keyword));
            }
        }
        return collectedEmits;
    }

    /**
     * 沿失败指针找到能接受该字符的状态；根状态总能接受（缺少转移时回到自身）
     */
    private static State getState(State currentState, Character character) {
        State newCurrentState = currentState.nextState(character);
        // This loop ends because the root's nextState never returns null. For example, after "ab"
        // with no "abx" branch, "x" falls back along failure links until some state accepts it,
        // and at worst that state is the root.
        while (newCurrentState == null) {
            currentState = currentState.failure();
            newCurrentState = currentState.nextState(character);
        }
        return newCurrentState;
    }

    /**
     * 按广度优先建立失败指针：深度 1 的状态指向根；更深的状态沿父状态的失败指针找到第一个有同一转移的状态，
     * 并合并其关键词。只建一次。
     */
    private synchronized void constructFailureStates() {
        if (failureStatesConstructed) {
            return;
        }
        Queue<State> queue = new LinkedList<>();
        for (State depthOneState : this.rootState.getStates()) {
            depthOneState.setFailure(this.rootState);
            queue.add(depthOneState);
        }
        while (!queue.isEmpty()) {
            State currentState = queue.remove();
            for (Character transition : currentState.getTransitions()) {
                State targetState = currentState.nextState(transition);
                // Breadth-first order ensures the failure state, which is shallower, already holds
                // its own merged keywords before they are copied below.
                queue.add(targetState);
                State traceFailureState = currentState.failure();
                // Every failure chain ends at the root, which accepts every character, so this
                // search stops.
                while (traceFailureState.nextState(transition) == null) {
                    traceFailureState = traceFailureState.failure();
                }
                State newFailureState = traceFailureState.nextState(transition);
                targetState.setFailure(newFailureState);
                // With keywords "she" and "he", the state for "she" fails to the state for "he"
                // and gains "he", so scanning "she" reports both. A rebuild re-adds the same
                // strings, and the set ignores the duplicates.
                targetState.addEmit(newFailureState.emit());
            }
        }
        failureStatesConstructed = true;
    }
}
