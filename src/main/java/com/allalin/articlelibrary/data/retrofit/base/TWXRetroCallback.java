package com.allalin.articlelibrary.data.retrofit.base;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Hands a successful response on with its status, and an HTTP error or a network failure as a failure.
 */
public abstract class TWXRetroCallback<T> implements Callback<T> {

    public abstract void onResponse(int status, T body);

    public abstract void onFailure(Throwable throwable);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onResponse(response.code(), response.body());
        } else {
            onFailure(new HttpException(response));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable throwable) {
        onFailure(throwable);
    }
}
