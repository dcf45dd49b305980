/*
 * Holds a webhook address and a timeout, which defaults to 5 * 1000 = 5000.
 */
package tech.evronor.nif.starter.exception;

import lombok.Data;

@Data
public class WechatWork {

    String webhook;

    int timeout = 5 * 1000;

}
