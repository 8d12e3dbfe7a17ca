/*
 * Callback interface taking a CallbackByteChannel and a double progress value.
 */
package ru.velletra;

interface ProgressCallBack{
    public void callback(CallbackByteChannel rbc, double progress);
}
