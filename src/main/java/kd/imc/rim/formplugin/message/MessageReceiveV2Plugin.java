/*
 * Exposes the same message dispatch as an OpenAPI POST endpoint under imc/message/service, taking
 * a typed MessageApiV2Request and answering with a CustomApiResult. The service chosen by message
 * type fills an ApiResult, and its code, message and data are copied across. The status is true
 * only when the code equals the SUCCESS code. The inner handlers cover failures inside the service
 * itself, and the outer handlers cover anything thrown before or around that, such as while
 * choosing the service.
 */
package kd.imc.rim.formplugin.message;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.model.openapi.MessageApiV2Request;
import kd.imc.rim.formplugin.message.service.AbstractMessageServie;

@ApiController(value = "imc", desc = "收票管理")
@ApiMapping("message")
public class MessageReceiveV2Plugin implements Serializable {
    private static final Log logger = LogFactory.getLog(MessageReceiveV2Plugin.class);
    private static final long serialVersionUID = 1L;

    @ApiPostMapping(value = "/service", desc = "收票管理业务接口V2.0")
    public CustomApiResult<@ApiResponseBody(value = "返回参数") Object> service(@ApiRequestBody(value = "入参") MessageApiV2Request request) {
        // The start time feeds the elapsed-milliseconds figure that is logged once the service
        // returns.
        long start = System.currentTimeMillis();
        try {
            logger.info("收票管理业务接口V2.0请求:{},{}", request.getMessageType(), request.getMessageId());
            CustomApiResult<Object> result = new CustomApiResult<>();
            // The type is passed unchanged, so a null messageType makes the String switch in the
            // factory throw NullPointerException, which the last outer handler turns into code
            // 0003.
            AbstractMessageServie service = AbstractMessageServie.newInstance(request.getMessageType());
            if (null != service) {
                try {
                    ApiResult busiResult = service.doBusiness(request.getData());
                    result.setStatus(ErrorType.SUCCESS.getCode().equals(busiResult.getErrorCode()));
                    result.setErrorCode(busiResult.getErrorCode());
                    result.setMessage(busiResult.getMessage());
                    result.setData(busiResult.getData());
                    logger.info("收票管理业务接口V2.0:{}-{},耗时{}", request.getMessageType(), request.getMessageId(), System.currentTimeMillis() - start);
                    return result;
                } catch (MsgException e) {
                    logger.info("msgType:{}-{},", request.getMessageType(), request.getMessageId(), e);
                    result.setErrorCode(e.getErrorCode());
                    result.setMessage(e.getMessage());
                    result.setData(e.getData());
                } catch (Exception e) {
                    logger.error(request.getMessageId() + "-error", e);
                    result.setErrorCode(ErrorType.FAIL.getCode());
                    result.setData(e);
                }
            } else {
                result.setErrorCode(ErrorType.PARAM_ERROR.getCode());
                result.setMessage(ResManager.loadKDString("msgType参数错误", "MessageReceivePlugin_0",
                        "imc-rim-formplugin", new Object[0]));
            }

            result.setStatus(ErrorType.SUCCESS.getCode().equals(result.getErrorCode()));

            return result;
        } catch (MsgException e) {
            return CustomApiResult.fail(e.getErrorCode(), e.getMessage());
        } catch (KDException e) {
            ErrorCode error = e.getErrorCode();
            if (error != null) {
                return CustomApiResult.fail(error.getCode(), error.getMessage());
            } else {
                return CustomApiResult.fail(ErrorType.FAIL.getCode(), "service error");
            }
        } catch (Exception e) {
            logger.error("收票管理业务接口V2.0请求出错", e);
            // Any other exception is reported with the fixed code 0003 and the exception's own
            // message.
            return CustomApiResult.fail("0003", e.getMessage());
        }
    }

}
