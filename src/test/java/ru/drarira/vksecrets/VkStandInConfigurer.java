package ru.drarira.vksecrets;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Keeps the VK stand-in (and Gson, its data's classes) out of Robolectric's sandboxes, so that all tests share the
 * one running server and can read and change its data.
 */
public class VkStandInConfigurer extends AndroidConfigurer {

    public VkStandInConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("vkapi");
        builder.doNotAcquirePackage("com.google.gson");
        builder.doNotAcquirePackage("com.google.gson"); // the stand-in's data (vk.data()) is Gson's, on both sides
    }
}
