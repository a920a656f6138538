package com.meltara.common.base;

/**
 * Command O/R Controller支持
 *
 */
public interface BaseCommand
{

    /**
     * Interface fields are implicitly public static final, so every implementing command shares
     * these two status codes.
     */
    int STATUS_SUCCESS = 0;
    int STATUS_ERROR = 1;

    /**
     * Declared to throw Exception, so every caller must handle any checked exception.
     */
    void init() throws Exception;

    /**
     * 执行 command 的实际方法
     *
     * @param context 相关请求信息 {@link CommandContext}
     */
    void executeCommand(CommandContext context) throws Exception;

    /**
     * 执行该 command 是否需要登录
     *
     * @param context request 请求信息,提供判断依据
     */
    boolean isLoginRequired(CommandContext context);

    /**
     * 执行该 command 是否需要事务保护
     *
     * @param context request 请求信息,提供判断依据
     */
    boolean isTransactionRequired(CommandContext context);

}
