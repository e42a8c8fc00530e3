/*
 * Accepts a web API call carrying messageType, messageId and data, picks a message service by type
 * and returns that service's ApiResult, or builds an error result itself. On every return path the
 * success flag is recomputed from the error code, so a service only has to set the code.
 */
package kd.imc.rim.formplugin.message;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.formplugin.message.service.AbstractMessageServie;

/**
 * @Description API接口
 */

public class MessageReceivePlugin implements IBillWebApiPlugin {
    private static Log LOGGER = LogFactory.getLog(MessageReceivePlugin.class);


    @Override
    public ApiResult doCustomService(Map<String,Object> params) {
        ApiResult result = new ApiResult();
        result.setSuccess(Boolean.TRUE);
        result.setErrorCode(ErrorType.SUCCESS.getCode());

        // Concatenating with "" turns a missing key into the text "null", so the factory below
        // receives a non-null string and falls to its default branch rather than throwing.
        String msgType = params.get("messageType")+"";
        String msgId = params.get("messageId")+"";
        Object reqData = params.get("data");

        LOGGER.info("msgType:{}-{}", msgType, msgId);
        AbstractMessageServie service = AbstractMessageServie.newInstance(msgType);
        if (null != service) {
            try {
                ApiResult busiResult = service.doBusiness(reqData);
                busiResult.setSuccess(ErrorType.SUCCESS.getCode().equals(busiResult.getErrorCode()));
                return busiResult;
            }catch (MsgException e) {
                // A MsgException carries its own code, message and data, which are copied into the
                // result; any other exception becomes the FAIL code with the exception object as
                // data.
                LOGGER.info("msgType:{}-{},",msgType, msgId, e);
                result.setErrorCode(e.getErrorCode());
                result.setMessage(e.getMessage());
                result.setData(e.getData());
            }catch (Exception e){
                LOGGER.error(msgId+"-error", e);
                result.setErrorCode(ErrorType.FAIL.getCode());
                result.setData(e);

            }
        } else {
            result.setErrorCode(ErrorType.PARAM_ERROR.getCode());
            result.setMessage(ResManager.loadKDString("msgType参数错误", "MessageReceivePlugin_0",
                    "imc-rim-formplugin", new Object[0]));
        }

        result.setSuccess(ErrorType.SUCCESS.getCode().equals(result.getErrorCode()));

        return result;
    }
}
