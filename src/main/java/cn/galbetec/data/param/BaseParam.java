package cn.galbetec.data.param;

import cn.galbetec.data.vo.BaseVo;

/**
 * A request to the loan server: its public fields are sent as JSON, to the path named after the
 * class without "Param". The caller sets data to an empty value object of the reply's type, which
 * NetReq replaces with the filled one.
 */
public class BaseParam<T extends BaseVo> {
    public transient T data;
}
