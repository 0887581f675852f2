package com.tapsdk.tapad.group;

import com.tapsdk.tapad.TapAdCustomController;

/**
 * Dirichlet SDK 的隐私合规控制器。
 */
public abstract class DirichletAdCustomController extends TapAdCustomController {
}
