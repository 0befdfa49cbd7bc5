/*
 * Adapts the PC card conversion for mobile: it reuses the parent's output with IS_PC set to false
 * and overrides the parent's styling hooks. These hooks cap the header width, give cards an
 * alternating left border colour, hide row icons and resize row columns. createTotalRow merges the
 * pass and exception statistic rows into one summary row that carries their texts as a data list.
 * The icon builders return null when a result has no status, and cardRowStyle accepts that null.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.GradeItem;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MobileRelationItem;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.CardModel;
import kd.data.idi.data.show.CardRowModel;
import kd.data.idi.data.show.IconItemModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.TextItemModel;

public class IDISchemaResultMobileDataConvert extends IDISchemaResultPCDataConvert {

	@Override
	public Map<String, Object> convertObject(SchemaResult result, Schema schema) {
        //移动默认用卡片
        Map<String, Object> map = super.convertObject(result, schema);
        map.put(IS_PC,Boolean.FALSE);
        return map;
	}

    @Override
    protected List<CardRowModel> createHeader(Schema schema, SchemaResult result){
        List<CardRowModel> list = super.createHeader(schema, result);
        // Assumes the parent header list has at least one row; the width cap applies only to that
        // first row.
        CardRowModel cardRowModel = list.get(0);
        //控制最大宽度
        cardRowModel.addMainStyle("max-width","190px");
        return list;
    }

    //默认提示话术
    @Override
    protected String defaultHeadertxt() {
        return ResManager.loadKDString("点击查看洞察明细", "IDISchemaResultMobileDataConvert_2", "data-idi-core", new Object[0]);
    }

	//移动端会在卡片显示可跳转规则详情的提示语
	@Override
	protected String getShowScript(GradeItem matchItem) {
		// Falls back to the generic "view details" prompt when the rule has no script of its own.
		return StringUtils.isNotEmpty(matchItem.getShowScript()) ? matchItem.getShowScript() : defaultHeadertxt();
	}

    @Override
    protected CardModel createCard(int i, AreaResult areaResult){
        CardModel cardModel = super.createCard(i, areaResult);
        // The parent may return null for an area, and that null is passed straight on to the
        // caller.
        if (cardModel == null) {
            return null;
        }
        //移动端卡片样式有变化，增加左侧颜色，交替颜色
        cardModel.addCardStyle("border-left-color",i%2==0 ? "#EA5E56" : "#4598F0");
        cardModel.addCardStyle("border-top","0px");
        cardModel.addCardStyle("border-right","0px");
        cardModel.addCardStyle("border-bottom","0px");
        cardModel.addCardStyle("background-color","#ffffff");
        return cardModel;
    }

    //合并单元格特殊处理
    @Override
    protected void createTotalRow(List<CardRowModel> cardRowModelList, List<CardRowModel> statisticCardRowModelList){
        // Each statistic row must have an IconItemModel first and a TextItemModel second in its
        // main description, or the casts fail. Rows whose icon name contains neither "agree" nor
        // "exception", and is not the pass icon's "more" variant, are left as they are.
        int successCount = 0, errorCount = 0;
        List<MobileRelationItem> dataList = new ArrayList<>();
        List<MobileRelationItem> errorDataList = new ArrayList<>();
        List<CardRowModel> removeList = new ArrayList<>();

        for (CardRowModel cardRowModel : statisticCardRowModelList){
            List<ItemModel> itemList = cardRowModel.getMainDesc();
            ItemModel item = itemList.get(0);
            String iconName = ((IconItemModel) item).getIconName();
            if(iconName.indexOf(ICON_AGREE) > -1 || "more_g.png".equals(iconName)){
                successCount++;
                dataList.add(new MobileRelationItem(((TextItemModel) itemList.get(1)).getContent(),"agree"));
                removeList.add(cardRowModel);
            }else if(iconName.indexOf(ICON_EXCEPTION) > -1){
                errorCount++;
                errorDataList.add(new MobileRelationItem(((TextItemModel) itemList.get(1)).getContent(),"none"));
                removeList.add(cardRowModel);
            }
        }

        StringBuilder sb = new StringBuilder();
        // A summary is built only when more than one row would be merged. One pass row and no
        // exceptions leaves the rows as they are, while two pass rows and one exception append
        // both messages with no separator.
        if(successCount + errorCount > 1){
            if(successCount > 0){
                sb.append(String.format(ResManager.loadKDString("%d项检查项合规", "IDISchemaResultMobileDataConvert_0", "data-idi-core", new Object[0]), successCount));
            }
            if(errorCount > 0){
                sb.append(String.format(ResManager.loadKDString("%d项检查项未正常检测出", "IDISchemaResultMobileDataConvert_1", "data-idi-core", new Object[0]), errorCount));
            }
        }
        if(sb.length() > 0){
            DecisionResult totalResult = new DecisionResult();
            totalResult.setShowText(sb.toString());
            totalResult.setFrontEndResult(new DecisionFrontEndResult());
            totalResult.setDecision(new Decision());
            // The parent's createCardRow must put an icon first in the row's second description,
            // because that icon is reused as a rotated arrow.
            CardRowModel totalRowModel = createCardRow(totalResult, null, null, null);
            List<ItemModel> iconList = totalRowModel.getSecondDesc();
            IconItemModel iconModel = ((IconItemModel)iconList.get(0));
            iconModel.setIconName("arrow.png");
            iconModel.addItemStyle("transform","rotate(270deg)");
            // Removes any display style on the icon so the arrow is shown.
            iconModel.getItemStyle().remove("display");

            iconModel.addImageStyle("width","24px");
            iconModel.addImageStyle("height","24px");
            cardRowModelList.add(totalRowModel);
            //合并错误项顺序
            dataList.addAll(errorDataList);
            if(!dataList.isEmpty()){
                totalRowModel.setDataList(dataList);
            }
            // Merged rows are removed only after the summary row has been appended, and only when
            // a summary was built.
            cardRowModelList.removeAll(removeList);
        }
    }

    @Override
    protected void tableDataIconStyleChange(IconItemModel iconModel) {
        iconModel.addItemStyle("display","none");
    }

    @Override
    protected void invoiceRowStyle(IconItemModel iconModel, CardRowModel cardRowModel) {
        cardRowModel.addSecondStyle("display","none");
        cardRowModel.addMainStyle("width","100%");
    }

    @Override
    protected IconItemModel createCardRowIcon(DecisionResult decisionResult) {
        String status = decisionResult.getStatus();
        if (!StringUtils.isEmpty(status)) {
            // The "block.png" name given to the constructor is replaced at once by the icon for
            // the status.
            IconItemModel iconItemModel = new IconItemModel("block.png");
            iconItemModel.setIconName(getIcon(status));
            return iconItemModel;
        } else {
            return null;
        }
    }

    @Override
    protected void cardRowStyle(CardRowModel cardRowModel, IconItemModel iconModel, List<ItemModel> secondList) {
        if(iconModel != null){
            iconModel.addItemStyle("display", "none");
        }
        // With no second items the main part takes 91% of the width; otherwise the row splits 50%
        // / 46%, with the second part aligned to the right.
        if(secondList.isEmpty()){
            cardRowModel.addMainStyle("width", "91%");
        } else {
            cardRowModel.addMainStyle("width", "50%");
            cardRowModel.setSecondDesc(secondList);
            cardRowModel.addSecondStyle("width", "46%");
            cardRowModel.addSecondStyle("justify-content", "flex-end");
        }
    }

    @Override
    protected IconItemModel createCardRowIcon(LinkUpBillResult linkUpBillResult) {
        String status = linkUpBillResult.getStatus();
        if (!StringUtils.isEmpty(status)) {
            IconItemModel iconItemModel = new IconItemModel("block.png");
            iconItemModel.setIconName(getIcon(status));
            return iconItemModel;
        } else {
            return null;
        }
    }


}
