package kd.bos.ext.data.idi.model;

import java.io.Serializable;

/**
 * Stand-in of the platform's highlight model: what a bill form highlights for an audit result.
 */
public class BaseHighLight implements Serializable {

    private static final long serialVersionUID = 1L;
}
