// Stand-in for the weldabex framework's bean name generator: names beans as Spring's annotation generator does.
package com.weldabex.framework.bean;

import org.springframework.context.annotation.AnnotationBeanNameGenerator;

public class ProjectBeanNameGenerator extends AnnotationBeanNameGenerator {
}
