package cn.galbetec.data.vo;

/**
 * The value object of a server reply; subclasses hold its body.
 */
public class BaseVo {
}
