package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;

/**
 * Stand-in of the platform's entity-type utilities: the compare types a filter column offers.
 */
public class EntityTypeUtil {

    /**
     * A new list of the given compare types followed by the value compares (when common) and the
     * compares with another field (when fieldCompare), in catalogue order.
     */
    public static List<CompareType> setCompareTypes(List<CompareType> compareTypes, boolean common, boolean fieldCompare) {
        List<CompareType> list = new ArrayList<>(compareTypes);
        for (CompareTypeEnum type : CompareTypeEnum.values()) {
            if (type.isFieldCompare() ? fieldCompare : common) {
                list.add(new CompareType(type.getId(), type.getName()));
            }
        }
        return list;
    }
}
