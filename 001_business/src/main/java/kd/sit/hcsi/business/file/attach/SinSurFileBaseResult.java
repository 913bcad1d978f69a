/*
 * Collects the outcome of parsing social insurance file records into one list of failed entries
 * and one list of successful entries. Both lists start as null and are created with a capacity of
 * 10 on the first add. A getter therefore returns null, not an empty list, until something has
 * been added or a setter has run. The add methods ignore a null argument. The setters replace a
 * list outright and drop anything added before.
 */
package kd.sit.hcsi.business.file.attach;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * @Description 社保档案解析结果集封装类
 */
public class SinSurFileBaseResult {
    /**
     * 社保档案解析失败结果集
     */
    private List<FailSinSurFileBase> failSinSurFileBases;
    /**
     * 社保档案解析成功结果集
     */
    private List<SinSurFileBase> successSinSurFileBases;

    public SinSurFileBaseResult() {
    }

    /**
     * 失败结果集添加
     *
     * @param failSinSurFileBase 失败实体
     */
    public void addFailSinSurFileBase(FailSinSurFileBase failSinSurFileBase) {
        // A null failure is dropped silently, so the list stays null if only nulls are ever
        // passed.
        if (failSinSurFileBase == null) {
            return;
        }
        if (failSinSurFileBases == null) {
            failSinSurFileBases = Lists.newArrayListWithCapacity(10);
        }
        failSinSurFileBases.add(failSinSurFileBase);
    }

    /**
     * 失败结果集添加
     *
     * @param failSinSurFileBases 失败实体
     */
    public void addFailSinSurFileBases(List<FailSinSurFileBase> failSinSurFileBases) {
        // Only the list itself is checked for null, so any null elements inside it are appended as
        // they are.
        if (failSinSurFileBases == null) {
            return;
        }
        if (this.failSinSurFileBases == null) {
            this.failSinSurFileBases = Lists.newArrayListWithCapacity(10);
        }
        this.failSinSurFileBases.addAll(failSinSurFileBases);
    }

    /**
     * 成功集合添加
     *
     * @param sinSurFileBase 成功实体
     */
    public void addSuccessSinSurFileBases(SinSurFileBase sinSurFileBase) {
        if (sinSurFileBase == null) {
            return;
        }
        if (successSinSurFileBases == null) {
            successSinSurFileBases = Lists.newArrayListWithCapacity(10);
        }
        successSinSurFileBases.add(sinSurFileBase);
    }

    /**
     * 成功集合添加
     *
     * @param successSinSurFileBases 成功实体
     */
    public void addSuccessSinSurFileBasess(List<SinSurFileBase> successSinSurFileBases) {
        if (successSinSurFileBases == null) {
            return;
        }
        if (this.successSinSurFileBases == null) {
            this.successSinSurFileBases = Lists.newArrayListWithCapacity(10);
        }
        this.successSinSurFileBases.addAll(successSinSurFileBases);
    }

    /**
     * Returns the held list itself, so changes a caller makes show up here; it is null when
     * nothing was added or set.
     */
    public List<FailSinSurFileBase> getFailSinSurFileBases() {
        return failSinSurFileBases;
    }

    /**
     * Replaces the current list; later adds append to the list passed here, or create a new one if
     * it is null.
     */
    public void setFailSinSurFileBases(List<FailSinSurFileBase> failSinSurFileBases) {
        this.failSinSurFileBases = failSinSurFileBases;
    }

    public List<SinSurFileBase> getSuccessSinSurFileBases() {
        return successSinSurFileBases;
    }

    public void setSuccessSinSurFileBases(List<SinSurFileBase> successSinSurFileBases) {
        this.successSinSurFileBases = successSinSurFileBases;
    }

}
