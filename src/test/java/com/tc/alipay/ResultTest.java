/*
 * Checks that Result maps status 9000 to success, 6001 to cancel, and both 4000 and a null string
 * to fail, so getResult returns a word even for null input.
 */
package com.tc.alipay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResultTest {

	@Test
	public void getResultReadsTheStatusAsOneWordAndIsNeverNull() {
		assertEquals("success", new Result("resultStatus={9000};memo={};result={partner=\"1\"}").getResult());
		assertEquals("cancel", new Result("resultStatus={6001};memo={用户中途取消};result={}").getResult());
		assertEquals("fail", new Result("resultStatus={4000};memo={订单支付失败};result={}").getResult());
		assertEquals("fail", new Result(null).getResult());
	}
}
