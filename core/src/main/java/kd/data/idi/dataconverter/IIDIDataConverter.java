package kd.data.idi.dataconverter;

/**
 * 数据转换器：按配置把源数据转换为目标数据
 *
 * @param <S> 源数据
 * @param <T> 转换结果
 * @param <C> 转换配置
 */
public interface IIDIDataConverter<S, T, C> {

    /**
     * 转换
     *
     * @param source 源数据
     * @param config 转换配置
     * @return 转换结果
     */
    T convertObject(S source, C config);
}
