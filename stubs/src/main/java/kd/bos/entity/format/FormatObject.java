package kd.bos.entity.format;

/**
 * Stand-in of the platform's user format settings (date, number and currency formats).
 */
public class FormatObject {
}
