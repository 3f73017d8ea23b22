package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.TextBody;
import com.garsavex.network.TwHttpResponse;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A request used for creating vouchers for recently purchased inapp products.
 */
public class CreateVoucherRequest extends ApiRequest<CreateVoucherResponse> {

    private boolean mPreview;
    private String  mGifterEmail;

    /**
     * Creates a request to obtain a voucher code and url for a recently
     * purchased inapp product.
     *
     * @param gifterEmail An optional email address which will be perceived as the gifter of the gift / voucher.
     *                    It is only allowed to send null or an empty value here if
     *                    <tt>preview</tt> is true.
     * @param preview True if a voucher URL for previewing a future voucher is to be obtained, otherwise false.
     */
    public CreateVoucherRequest(Context ctx, Language language, String gifterEmail, boolean preview) {
        super(ctx, language);

        mGifterEmail = gifterEmail;
        mPreview     = preview;

        // A gifter e-mail is required unless only a preview is requested
        if(!mPreview && (mGifterEmail == null || mGifterEmail.isEmpty())) {
            throw new IllegalStateException("The gifter e-mail must not be null or empty!");
        }

        Map<String, Object> params = new HashMap<>();
        // In preview mode this may be null or empty; what the form body makes of a null value
        // depends on TextBody.formBody.
        params.put("from_email", mGifterEmail);
        // Sent as 1 or 0 rather than as a boolean literal.
        params.put("preview", mPreview ? 1 : 0);
        setRequestBody(TextBody.formBody(params));
    }

    @NotNull
    @Override
    protected String getHttpMethod() {
        return "POST";
    }

    @NotNull
    @Override
    public CreateVoucherResponse buildResponse(@Nullable TwHttpResponse httpResponse, @Nullable Exception error) {
        return new CreateVoucherResponse(this, httpResponse, error);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_create_voucher;
    }

    public boolean isPreview() {
        return mPreview;
    }
}
