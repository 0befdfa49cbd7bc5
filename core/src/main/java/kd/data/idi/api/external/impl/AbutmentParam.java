package kd.data.idi.api.external.impl;

/**
 * 读取API配置时的附加配置，现有实现均不使用
 */
public class AbutmentParam {
}
