/*
 * Read-only carrier of one insurance item's id, name, number, rounding mode and precision. All
 * values come from the constructor, and there are no setters.
 */
package kd.sit.hcsi.common.vo;

import java.io.Serializable;

/**
 * 险种项目信息（调整数据引入引出使用）
 */
public class InsuranceItemVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    private String number;

    /**
     * 舍入方式
     */
    private Integer round;

    /**
     * 精度，可为空
     */
    private Integer scale;

    /**
     * round and scale are both Integer and sit next to each other, so swapping them at a call site
     * still compiles; scale may be null.
     */
    public InsuranceItemVo(Long id, String name, String number, Integer round, Integer scale) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.round = round;
        this.scale = scale;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Integer getRound() {
        return round;
    }

    public Integer getScale() {
        return scale;
    }
}
