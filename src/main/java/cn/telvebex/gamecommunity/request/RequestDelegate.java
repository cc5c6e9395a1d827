package cn.telvebex.gamecommunity.request;

/**
 * Told about the end of a request by the caller that hands it in.
 */
public interface RequestDelegate {
}
