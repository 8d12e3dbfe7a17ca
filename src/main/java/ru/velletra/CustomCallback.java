package ru.velletra;

public interface CustomCallback<T> {

    void onSuccess(T result);

    void onFailure(String errorMessage);
}
