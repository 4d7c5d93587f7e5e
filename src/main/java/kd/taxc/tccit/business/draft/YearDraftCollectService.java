/*
 * Gathers the annual-return working-paper summaries in parallel and reduces them to the headline
 * figures of a DraftDataVo. getDraftDataByQfilter passes every YearDraftSummaryEnum constant to
 * batchQuery. batchQuery submits one pool task per constant, then waits on the futures in
 * submission order and merges their maps keyed by entity name. calcData then takes values out of
 * each collection according to its key.
 */
package kd.taxc.tccit.business.draft;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tccit.business.pojo.DataQfilterDto;
import kd.taxc.tccit.business.pojo.DraftDataVo;
import kd.taxc.tccit.common.enums.YearDraftSummaryEnum;

public class YearDraftCollectService {

    private static Log logger = LogFactory.getLog(YearDraftCollectService.class);

    /**
     * 批量查询所有的底稿汇总
     *
     * @param draftSummaryEnums
     * @param qFilterDto
     * @return
     */
    public Map<String, DynamicObjectCollection> batchQuery(List<YearDraftSummaryEnum> draftSummaryEnums, DataQfilterDto qFilterDto) {
        // All tasks are submitted before any result is awaited, because the first stream is
        // collected into a list; the waiting happens in the second stream. Results are keyed by
        // entity name, so of two constants with the same entity name, the later one's rows are
        // kept.
        List<Future<Object>> list = draftSummaryEnums.stream()
                .map(getYearDraftSummaryEnumFutureFunction(qFilterDto)).collect(Collectors.toList());
        Map<String, DynamicObjectCollection> result = new HashMap<>(16);
        list.stream().forEach(objectFuture -> getFutureResult(result, objectFuture));
        return result;
    }

    /**
     * 查询所有的保存底稿汇总结果
     *
     * @param qFilterDto
     * @return
     */
    public Function<YearDraftSummaryEnum, Future<Object>> getYearDraftSummaryEnumFutureFunction(DataQfilterDto qFilterDto) {
        // Each task queries the constant's entity for every field that MetadataUtil lists, using
        // the constant's filter built from qFilterDto. It returns a one-entry map from entity name
        // to rows.
        return summaryEnum -> ThreadPoolsService.getInstance().submitFutrue(() -> {
            Map<String, DynamicObjectCollection> result = new HashMap<>(16);
            result.put(summaryEnum.getEntityName(), QueryServiceHelper.query(summaryEnum.getEntityName(),
                    MetadataUtil.getAllFieldToQuery(summaryEnum.getEntityName()), summaryEnum.getQfilter(qFilterDto)));
            return result;
        });
    }

    /**
     * 获取结果信息
     *
     * @param result
     * @param objectFuture
     */
    public void getFutureResult(Map<String, DynamicObjectCollection> result, Future<Object> objectFuture) {
        try {
            // Waits up to 10 seconds per future, one future after another, so the total wait grows
            // with the number of constants. A timeout, interruption or task failure is logged and
            // rethrown as IllegalStateException, and the remaining futures are not read.
            result.putAll((Map<String, DynamicObjectCollection>) objectFuture.get(10, TimeUnit.SECONDS));
        } catch (Exception e) {
            logger.error("年报底稿查询异常：", e);
            throw new IllegalStateException("年报底稿查询异常：" + e.getMessage(), e);
        }
    }

    /**
     * 根据条件获取底稿数据信息
     *
     * @param qFilterDto
     * @return
     */
    public DraftDataVo getDraftDataByQfilter(DataQfilterDto qFilterDto) {
        // calcData compares each key, an entity name, with the names of six enum constants. Only
        // collections whose entity name equals one of those names feed a figure; figures with no
        // matching key keep whatever DraftDataVo starts with.
        DraftDataVo draftDataVo = new DraftDataVo();
        Map<String, DynamicObjectCollection> dataLists = batchQuery(Arrays.stream(YearDraftSummaryEnum.values()).collect(Collectors.toList()), qFilterDto);
        dataLists.forEach((key, value) -> calcData(draftDataVo, key, value));
        return draftDataVo;
    }

    /**
     * 加工需要保存的底稿数据信息
     *
     * @param draftDataVo
     * @param key
     * @param values
     */
    public void calcData(DraftDataVo draftDataVo, String key, DynamicObjectCollection values) {
        // 利润总额，A100000-1表，003
        if (key.equals(YearDraftSummaryEnum.tccit_dg_a100000_1_sum.name())) {
            // The first row with itemtype 003 wins; if there is none, the result is zero.
            BigDecimal lrze = values.stream().filter(s -> "003".equals(s.getString("itemtype")))
                    .map(s -> s.getBigDecimal("amount")).findFirst().orElseGet(() -> BigDecimal.ZERO);
            draftDataVo.setLrze(lrze);
        }
        // All three figures from this table take the first matching row, not a sum. For example,
        // rows itemtype 3 amount 50, itemtype 5 amount 20 and itemtype 6 amount -10 give an
        // increase of 50 and a decrease of -10. Rows with a zero amount pass neither filter.
        if (key.equals(YearDraftSummaryEnum.tccit_domestic_adjust.name())) {
            // 纳税调整增加金额，A100000-2表，调整项目在2到7的首个金额>0的值
            BigDecimal nstzzje = values.stream().filter(a -> Lists.newArrayList("2", "3", "4", "5", "6", "7").contains(a.getString("itemtype")))
                    .filter(s -> s.getBigDecimal("amount").compareTo(BigDecimal.ZERO) > 0)
                    .map(s -> s.getBigDecimal("amount")).findFirst().orElseGet(() -> BigDecimal.ZERO);
            draftDataVo.setNstzzje(nstzzje);

            // 纳税调整减金额，A100000-2，调整项目在2到7的首个金额<0的值
            BigDecimal nstzjse = values.stream().filter(a -> Lists.newArrayList("2", "3", "4", "5", "6", "7").contains(a.getString("itemtype")))
                    .filter(s -> s.getBigDecimal("amount").compareTo(BigDecimal.ZERO) < 0)
                    .map(s -> s.getBigDecimal("amount")).findFirst().orElseGet(() -> BigDecimal.ZERO);
            draftDataVo.setNstzjse(nstzjse);

            // 免税所得加计扣除，A100000-2，调整项目为8的金额
            BigDecimal msjjjjkc = values.stream().filter(s -> "8".equals(s.getString("itemtype")))
                    .map(s -> s.getBigDecimal("amount")).findFirst().orElseGet(() -> BigDecimal.ZERO);
            draftDataVo.setMsjjjjkc(msjjjjkc);
        }
        // Takes jsdjm from the first row whatever its itemtype; an empty collection gives zero.
        if (key.equals(YearDraftSummaryEnum.tccit_dg_a100000_4_sum.name())) {
            // 所得减免，A100000-4，减税小计
            BigDecimal sdjm = values.stream()
                    .map(s -> s.getBigDecimal("jsdjm")).findFirst().orElseGet(() -> BigDecimal.ZERO);
            draftDataVo.setSdjm(sdjm);
        }
        // Sums every row: values 100 and 30 give 130, and an empty collection gives zero.
        if (key.equals(YearDraftSummaryEnum.tccit_dg_b105060_sum.name())) {
            // 弥补以前年度亏损，B105060表，上一纳税年度实际弥补的以前年度亏损额 的合计
            BigDecimal mbyqndks = values.stream().map(s -> s.getBigDecimal("syjnsdmb")).reduce(BigDecimal.ZERO, BigDecimal::add);
            draftDataVo.setMbyqndks(mbyqndks);
        }
        // Reads wsscurrent, not amount, from the first row with itemtype "0".
        if (key.equals(YearDraftSummaryEnum.tccit_dg_a100000_7_sum.name())) {
            // 抵扣应纳税所得额，A100000-7，行次0的本期数
            BigDecimal dkynssde = values.stream().filter(s -> "0".equals(s.getString("itemtype")))
                    .map(s -> s.getBigDecimal("wsscurrent")).findFirst().orElseGet(() -> BigDecimal.ZERO);
            draftDataVo.setDkynssde(dkynssde);
        }
        // Reads amount from the first row with itemtype "5"; if there is none, the result is zero.
        if (key.equals(YearDraftSummaryEnum.tccit_setz_sejs_sum.name())) {
            // 按实际利润额计算的所得税，A100000-3，行次5的金额
            BigDecimal dmsdse = values.stream()
                    .filter(s -> "5".equals(s.getString("itemtype")))
                    .map(s -> s.getBigDecimal("amount")).findFirst().orElseGet(() -> BigDecimal.ZERO);
            draftDataVo.setDmsdse(dmsdse);
        }
    }
}
