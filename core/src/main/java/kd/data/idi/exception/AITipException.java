/*
 * Carries only a message, which is passed unchanged to the KDBizException base.
 */
package kd.data.idi.exception;

import kd.bos.exception.KDBizException;

/**
 * AI检查的提示异常，消息直接展示给用户
 */
public class AITipException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public AITipException(String message) {
        super(message);
    }
}
