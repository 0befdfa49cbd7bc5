/*
 * Shared helpers for converters that turn schema results into display data. They map color names
 * to hex codes, result types to icon files and error statuses to localized messages. They also
 * build popover models made of styled flex rows. createCardPopover either wraps one HoverContent
 * in a single-row popover or renders a DecisionFrontEndResult's grid of hover content. With the
 * alarm match type it switches to a duplicate-bill layout: a header row, one data row per hover
 * row, and a footer link giving the duplicate count.
 */
package kd.data.idi.dataconverter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.HrefItemModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.PopoverModel;
import kd.data.idi.data.show.PopoverRowModel;
import kd.data.idi.data.show.TextItemModel;
import kd.data.idi.util.IDIJSONUtils;

/**
 * @description 转换引擎返回结果的公用能力
 */
public abstract class IDISchemaResultDataConvert implements IIDIDataConverter<SchemaResult, Map<String, Object>, Schema> {
    /**
     * Color names recognised by getColor; any other value passes through unchanged, so a caller
     * can pass a hex code directly.
     */
    protected static final String COLOR_GREEN = "green";
    protected static final String COLOR_YELLOW = "yellow";
    protected static final String COLOR_RED = "red";

    /**
     * Example: "red" returns "#FF0000", "#123456" returns "#123456", and null returns null.
     */
    String getColor(String color) {
        if (COLOR_GREEN.equals(color)) {
            return "#32AA70";
        } else if (COLOR_YELLOW.equals(color)) {
            return "#FFAA56";
        } else if (COLOR_RED.equals(color)) {
            return "#FF0000";
        }
        return color;
    }

    String getIcon(String type) {
        // A switch on a String throws NullPointerException when type is null; an unknown type gets
        // the same icon as "normal".
        switch (type) {
            case "normal":
                return "agree_13_13.png";
            case "alarming":
            // Falls through, so both alarm types share one icon.
            case "nocontrolbillcontrolalarming":
                return "fail.png";
            case "warnning":
                return "remind_28_28.png";
            case "none":
                return "exception.png";
            case "loading":
                return "none.png";
            default:
                return "agree_13_13.png";
        }
    }

    PopoverModel createCardPopover(HoverContent s) {
        PopoverModel popoverModel = new PopoverModel();

        // HREF and CHAT content both become link items that carry the content's data; every other
        // type becomes plain text.
        ItemModel itemModel = HoverContent.ContentType.HREF != s.getType() && HoverContent.ContentType.CHAT != s.getType() ? new TextItemModel(s.getContent()) : new HrefItemModel(s.getContent(), s.getData());
        itemModel.addItemStyle("color", "#768893");
        itemModel.addItemStyle("width", "100%");
        //渲染行
        PopoverRowModel rowModel = new PopoverRowModel();
        rowModel.addItem(itemModel);

        popoverModel.addRowItem(rowModel);

        return popoverModel;
    }

    /**
     * Returns null when there is no hover content. Only the first vararg is read, as the match
     * type.
     */
    PopoverModel createCardPopover(DecisionFrontEndResult frontEndResult, String... args) {
        List<List<HoverContent>> hoverContent = frontEndResult.getHoverContent();
        if (hoverContent == null || hoverContent.isEmpty()) {
            return null;
        }
        PopoverModel popoverModel = new PopoverModel();
        String matchType = null;
        if (args != null && args.length > 0) {
            matchType = args[0];
        }
        // equalsIgnoreCase returns false for a null matchType, so calls without args take the grid
        // path.
        if (MatchType.ALARM.getType().equalsIgnoreCase(matchType)) {
            //告警消息，需要特殊处理，弹出重复单据气泡
            return alarmCountMsgHrefContents(popoverModel, frontEndResult);
        }
        PopoverRowModel lastPopoverRowModel = null;
        int rowIndex = 0;
        for (List<HoverContent> row : hoverContent) {
            //渲染行
            PopoverRowModel rowModel = new PopoverRowModel();
            // In table style the first row is shaded as a header; every other row is white.
            rowModel.addPopoverRowStyle("background-color", frontEndResult.isTableStyle() && rowIndex == 0 ? "#F3F3F3" : "#ffffff");

            rowModel.addPopoverRowStyle("display", "flex");
            int i = 0;
            for (HoverContent s : row) {
                ItemModel itemModel = HoverContent.ContentType.HREF != s.getType() && HoverContent.ContentType.CHAT != s.getType() ? new TextItemModel(s.getContent()) : new HrefItemModel(s.getContent(), s.getData());
                // Title cells in table style get dark, wrapping text; from the second column on, a
                // left border separates the columns.
                if (frontEndResult.isTableStyle() && HoverContent.ContentType.TITLE == s.getType()) {
                    itemModel.addItemStyle("color", "#333333");
                    itemModel.addItemStyle("word-break", "break-word");
                    if (i > 0) {
                        //第二列开始，增加边框
                        itemModel.addItemStyle("border-left-color", "#cccccc");
                        itemModel.addItemStyle("border-left-style", "solid");
                        itemModel.addItemStyle("border-left-width", "1px");
                    }
                } else {
                    itemModel.addItemStyle("color", "#1D1D1D");
                }
                itemModel.addItemStyle("flex-grow", "1");
                itemModel.addItemStyle("width", "138px");
                String align = "";
                // Example: a three-cell row aligns left, center, right; a two-cell row aligns
                // left, right; a single cell is left, because i == 0 is tested first.
                if (i == 0) {
                    align = "left";
                } else if (i == row.size() - 1) {
                    align = "right";
                } else {
                    align = "center";
                }
                itemModel.addItemStyle("text-align", align);
                rowModel.addItem(itemModel);
                i++;
            }
            popoverModel.addRowItem(rowModel);
            lastPopoverRowModel = rowModel;
            rowIndex++;
        }

        if (lastPopoverRowModel == null) {
            return null;
        }
        return popoverModel;
    }

    /**
     * 同名同号聚合消息气泡
     */
    private PopoverModel alarmCountMsgHrefContents(PopoverModel popoverModel, DecisionFrontEndResult frontEndResult) {
        // This layout expects the custom param map to hold a "sameBillIds" list and an
        // "entityNumber", and expects a header title list.
        List<String> headTitleList = frontEndResult.getHeadTitleList();
        List<List<HoverContent>> hoverContentList = frontEndResult.getHoverContent();
        Map<String, Object> customParamMap = frontEndResult.getCustomParamMap();
        //重复单据id列表
        List billIds = (List) customParamMap.get("sameBillIds");
        String entityNumber = (String) customParamMap.get("entityNumber");
        //渲染行
        PopoverRowModel headRowModel = createHeadRowModel(headTitleList);
        popoverModel.addRowItem(headRowModel);

        for (List<HoverContent> hoverContents : hoverContentList) {
            popoverModel.addRowItem(createDataRowModel(hoverContents));
        }
        PopoverRowModel bottomPopoverRowModel = createBottomRowModel(entityNumber, billIds);
        popoverModel.addRowItem(bottomPopoverRowModel);

        return popoverModel;
    }

    /**
     * Columns have a fixed 138px width with no growth and a 30px gap from the second column on.
     * createDataRowModel uses the same widths, so header and data columns line up.
     */
    private PopoverRowModel createHeadRowModel(List<String> headTitleList) {
        PopoverRowModel headRowModel = new PopoverRowModel();
        headRowModel.addPopoverRowStyle("background-color", "#e5e5e5");
        headRowModel.addPopoverRowStyle("display", "flex");
        int index = 0;
        for (String h : headTitleList) {
            ItemModel itemModel = new TextItemModel(h);
            itemModel.addItemStyle("text-align", "left");
            itemModel.addItemStyle("flex-grow", "0");
            itemModel.addItemStyle("width", "138px");
            itemModel.addItemStyle("word-break", "break-word");
            if (index > 0) {
                itemModel.addItemStyle("margin-left", "30px");
            }
            headRowModel.addItem(itemModel);
            index++;
        }
        return headRowModel;
    }

    /**
     * Each cell has the same width and spacing as the header cells; only HREF and CHAT content
     * becomes a link.
     */
    private PopoverRowModel createDataRowModel(List<HoverContent> hoverContents) {
        PopoverRowModel currentRowModel = new PopoverRowModel();
        currentRowModel.addPopoverRowStyle("background-color", "#ffffff");
        currentRowModel.addPopoverRowStyle("display", "flex");
        int index = 0;
        for (HoverContent hoverContent : hoverContents) {
            String content = hoverContent.getContent();
            Map<String, Object> data = hoverContent.getData();
            ItemModel currentItemModel = HoverContent.ContentType.HREF != hoverContent.getType() && HoverContent.ContentType.CHAT != hoverContent.getType() ? new TextItemModel(content) : new HrefItemModel(content, data);
            currentItemModel.addItemStyle("color", "#1D1D1D");
            currentItemModel.addItemStyle("text-align", "left");
            currentItemModel.addItemStyle("flex-grow", "0");
            currentItemModel.addItemStyle("width", "138px");
            if (index > 0) {
                currentItemModel.addItemStyle("margin-left", "30px");
            }
            currentRowModel.addItem(currentItemModel);
            index++;
        }
        return currentRowModel;
    }

    /**
     * The footer link carries the entity number, a "showBillList" action and every duplicate bill
     * id as a JSON array.
     */
    private PopoverRowModel createBottomRowModel(String entityNumber, List billIds) {
        String bottomContent;
        Map<String, Object> bottomData = new HashMap<>(3);
        bottomData.put("entityNumber", entityNumber);
        bottomData.put("action", "showBillList");
        bottomData.put("billId", IDIJSONUtils.toJsonString(billIds));
        // More than three ids picks the message with a leading ellipsis. For example, 5 ids gives
        // the ellipsis text with 5, while 2 ids gives the plain text with 2.
        if (billIds.size() > 3) {
            bottomContent = String.format(ResManager.loadKDString("...共%d张重复单据", "IDISchemaResultPCDataConvert_20", "data-idi-core", new Object[0]), billIds.size());
        } else {
            bottomContent = String.format(ResManager.loadKDString("共%d张重复单据", "IDISchemaResultPCDataConvert_19", "data-idi-core", new Object[0]), billIds.size());
        }
        ItemModel bottomItemModel = new HrefItemModel(bottomContent, bottomData);
        bottomItemModel.addItemStyle("color", "#1D1D1D");
        bottomItemModel.addItemStyle("text-align", "left");
        bottomItemModel.addItemStyle("min-width", "80px");

        PopoverRowModel bottomPopoverRowModel = new PopoverRowModel();
        bottomPopoverRowModel.addItem(bottomItemModel);
        bottomPopoverRowModel.addPopoverRowStyle("background-color", "#ffffff");
        bottomPopoverRowModel.addPopoverRowStyle("display", "flex");
        return bottomPopoverRowModel;
    }

    /**
     * Returns defaultText for any status not listed; a null status throws NullPointerException in
     * the switch.
     */
    String getErrorSchemaText(String defaultText, String status) {
        String text = defaultText;
        switch (status) {
            case "empty":
                text = ResManager.loadKDString("未配置方案或被删除，请检查方案", "IDISchemaResultPCDataConvert_1", "data-idi-core", new Object[0]);
                break;
            case "disable":
                text = ResManager.loadKDString("方案被禁用，请检查方案", "IDISchemaResultPCDataConvert_2", "data-idi-core", new Object[0]);
                break;
            case "nostart":
                text = ResManager.loadKDString("当前单据不满足启动条件，请检查方案", "IDISchemaResultPCDataConvert_3", "data-idi-core", new Object[0]);
                break;
            case "nolicense":
                // License mode type 4 selects the IDI_ULTRA group message; any other mode gets the
                // PRO_IDI message.
                if (LicenseServiceHelper.getModeType() == 4) {
                    text = ResManager.loadKDString("没有“IDI_ULTRA”分组许可，请联系管理员。", "IDISchemaResultPCDataConvert_26", "data-idi-core", new Object[0]);
                } else {
                    text = ResManager.loadKDString("没有“PRO_IDI”分组许可，请联系管理员。", "IDISchemaResultPCDataConvert_21", "data-idi-core", new Object[0]);
                }
                break;
            default:
                break;
        }
        return text;
    }
}
