package com.cyririx.resource;

import akka.actor.ActorSystem;
import akka.http.scaladsl.Http;
import akka.http.scaladsl.HttpExt;
import akka.http.scaladsl.model.HttpRequest;
import akka.http.scaladsl.server.Directive$;
import akka.http.scaladsl.server.Directives$;
import akka.http.scaladsl.server.RouteResult$;
import akka.http.scaladsl.server.RoutingLog$;
import akka.http.scaladsl.server.util.ApplyConverter$;
import akka.http.scaladsl.settings.ParserSettings;
import akka.http.scaladsl.settings.ParserSettings$;
import akka.http.scaladsl.settings.RoutingSettings;
import akka.http.scaladsl.settings.RoutingSettings$;
import akka.stream.ActorMaterializer;
import io.findify.s3mock.S3Mock;
import io.findify.s3mock.provider.InMemoryProvider;
import io.findify.s3mock.route.ListBuckets;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import scala.Function1;
import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

/**
 * s3mock's own routes with its in-memory backend, bound to 127.0.0.1 rather than to every
 * interface as S3Mock.start() does.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
final class LoopbackS3Mock {

    private final ActorSystem system = ActorSystem.create("s3mock");
    private final Http.ServerBinding binding;

    LoopbackS3Mock() throws Exception {
        final S3Mock mock = new S3Mock(0, new InMemoryProvider(), system);
        final ActorMaterializer materializer = ActorMaterializer.create(system);
        final Directives$ directives = Directives$.MODULE$;
        final Function1 bucketRoutes = (Function1) Directive$.MODULE$
                .addDirectiveApply(directives.pathPrefix(directives.Segment()), ApplyConverter$.MODULE$.hac1())
                .apply((Function1<String, Function1>) bucket -> (Function1) call("$anonfun$start$1", mock, materializer, bucket));
        final Function1 fallback = (Function1) Directive$.MODULE$
                .addDirectiveApply(directives.extractRequest(), ApplyConverter$.MODULE$.hac1())
                .apply((Function1<HttpRequest, Function1>) request -> (Function1) call("$anonfun$start$6", mock, request));
        final Function1 route = directives._enhanceRouteWithConcatenation(directives._enhanceRouteWithConcatenation(bucketRoutes)
                .$tilde(new ListBuckets(mock.p()).route())).$tilde(fallback);
        final RouteResult$ results = RouteResult$.MODULE$;
        final HttpExt http = (HttpExt) Http.apply(system);
        binding = (Http.ServerBinding) Await.result(http.bindAndHandle(
                results.route2HandlerFlow(route, (RoutingSettings) RoutingSettings$.MODULE$.apply(system),
                        (ParserSettings) ParserSettings$.MODULE$.apply(system),
                        materializer, RoutingLog$.MODULE$.fromActorSystem(system), results.route2HandlerFlow$default$6(route),
                        results.route2HandlerFlow$default$7(route), results.route2HandlerFlow$default$8(route)),
                "127.0.0.1", 0, http.bindAndHandle$default$4(), http.bindAndHandle$default$5(), http.bindAndHandle$default$6(),
                materializer), Duration.Inf());
    }

    /**
     * S3Mock.start() builds its routes in compiler-made methods that Java cannot name.
     */
    private static Object call(final String name, final Object... arguments) {
        try {
            final Method method = Arrays.stream(S3Mock.class.getMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
            return method.invoke(null, arguments);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    String getUrl() {
        return "http://127.0.0.1:" + binding.localAddress().getPort();
    }

    void stop() throws Exception {
        Await.result(binding.unbind(), Duration.create(10, TimeUnit.SECONDS));
        Await.result(system.terminate(), Duration.create(10, TimeUnit.SECONDS));
    }
}
